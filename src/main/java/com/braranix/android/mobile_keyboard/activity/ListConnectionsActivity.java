/*
 * Lists the session's connections and, when broadcast actions arrive, opens per-connection dialogs
 * to edit the address, port, server choice, login or password, or to confirm removing a
 * connection. onCreate and onResume fill the list adapter from the pages of the session's panel
 * pager adapter. onResume registers ConnectivityReceiver and onPause unregisters it, so dialogs
 * open only while this screen is in front. Each broadcast carries a connection index, and the
 * receiver rebuilds the matching dialog for that index before showing it. Edits that change how a
 * connection is reached are written after a one-second delay on the app handler, then
 * refreshConnection resets the connection and refills its tile before the list is redrawn.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;
import java.util.Map;

import unnamed.AuthCallback;
import unnamed.GridTile;
import unnamed.ConnectionListAdapter;
import unnamed.UserCallback;

public class ListConnectionsActivity extends BaseActivity {

    /**
     * Redrawn through invalidateViews by every session callback below, so rows show the current
     * tile data without reloading the adapter's list.
     */
    private ListView connectionListView;
    /**
     * Each dialog field holds the dialog last built for its action. A new broadcast replaces it,
     * and the button listeners read the field, so they always act on whichever dialog is stored
     * there at click time.
     */
    private Dialog portDialog;
    private Dialog addressDialog;
    private Dialog passForceDialog;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause. These calls must
     * stay paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private ConnectivityReceiver receiver;
    private Dialog passDialog;
    private Dialog userDialog;
    private Dialog confirmationDialog;
    /**
     * Its server list is the page list of the session's panelPagerAdapter, set again on every
     * resume.
     */
    private ConnectionListAdapter adapter;

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.initLayout( savedInstanceState, R.layout.connection_list_activity );


        final View backButton = findViewById(R.id.back_button);
        // The back control only finishes this activity; it saves nothing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( final View v )
            {
                finish();
            }
        } );


        final UserSession session = UserSession.getInstance(this);

        connectionListView = (ListView)findViewById(R.id.listView);
        adapter = new ConnectionListAdapter(LayoutInflater.from(this));
        // Without a panel pager adapter there are no pages to list, so the activity finishes
        // before attaching the adapter or creating the receiver. After finish inside onCreate,
        // Android skips onStart and onResume and goes to onDestroy, so the receiver is never
        // registered in that case.
        if(session.panelPagerAdapter == null)
        {
            finish();
            return;
        }
        // The pages go into the adapter before it is attached, so the first layout pass already
        // has rows.
        adapter.setServers(session.panelPagerAdapter.getPages());
        connectionListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        final ImageView addButton = (ImageView)findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is reloaded in onResume when control returns, so any page added by that
                // screen shows up there.
                CreateConnectionActivity.start(ListConnectionsActivity.this);
            }
        });
        // Only created here; registration waits for onResume so that broadcasts reach this screen
        // only while it is in the foreground.
        receiver = new ConnectivityReceiver();
    }

    /**
     * Launches the activity with a plain intent and no extras; every per-connection index arrives
     * later through broadcasts.
     */
    public static void start( final Context context )
    {
        final Intent intent = new Intent( context, ListConnectionsActivity.class );

        context.startActivity(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        UserSession session = UserSession.getInstance(this);
        // Re-reading the pages on each resume picks up changes made while another screen was in
        // front, such as a connection created by CreateConnectionActivity.
        adapter.setServers(session.panelPagerAdapter.getPages());
        adapter.notifyDataSetChanged();

        // Lists the seven actions that onReceive dispatches on. An action left out of this filter
        // never reaches the receiver, even though onReceive has a branch for it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ConnectivityService.action_server");
        filter.addAction("ConnectivityService.action_address");
        filter.addAction("ConnectivityService.action_port");
        filter.addAction("ConnectivityService.action_pass_force");
        filter.addAction("ConnectivityService.action_user");
        filter.addAction("ConnectivityService.action_pass");
        filter.addAction("ConnectivityService.action_update_connection_list");
        // Android 13 (API 33, TIRAMISU) and later take an export flag; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from the receiver. Older versions use the call without
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

    }
    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The address, port, password, forced-password and user dialogs are dismissed if still
        // showing, so their windows do not outlive the activity's window.
        if(addressDialog != null && addressDialog.isShowing())
            addressDialog.dismiss();
        if(portDialog != null && portDialog.isShowing())
            portDialog.dismiss();
        if(passDialog != null && passDialog.isShowing())
            passDialog.dismiss();
        if(passForceDialog != null && passForceDialog.isShowing())
            passForceDialog.dismiss();
        if(userDialog != null && userDialog.isShowing())
            userDialog.dismiss();
    }

    /**
     * Builds the address editor for one connection index. The field is prefilled with the stored
     * address only when no server name is stored. On confirm, non-blank changed input is saved
     * through the delayed reset sequence shared with the other editors.
     */
    private View createAddressDialogView( final int index ) {

        final UserSession session = UserSession.getInstance(this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.sever_dialog, null);
        final Button confirmButton = (Button)dialogView.findViewById(R.id.confirmButton);
        final Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
        final EditText addrText = (EditText)dialogView.findViewById(R.id.editAddress);
        String name = session.getPreferences().getServerName(index);
        // When a server name is stored the field starts blank; otherwise it shows the stored
        // address.
        if(name != null && !name.equals(""))
            addrText.setText("");
        else
            addrText.setText(session.getPreferences().getWampServer(index));
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog closes even when the input below is ignored.
                addressDialog.dismiss();
                final String address = addrText.getEditableText().toString().trim();
                final String curAddress = session.getPreferences().getWampServer(index);
                // Both sides are trimmed before comparing. For example, a stored "abc " and a
                // typed "abc" count as unchanged, and nothing is saved. Blank input is also
                // ignored, so this dialog cannot clear an address.
                if(curAddress.trim().equals(address) || address.equals(""))
                {
                    return;
                }
                boolean empty = false;
                // A stored server name is replaced by the typed address. The stored port is then
                // cleared as well and empty is set to true, so the connection keeps only what is
                // entered afterwards.
                if(!session.getPreferences().getServerName(index).equals(""))
                {
                    empty = true;
                    session.getPreferences().setWampPort(index,"");
                }
                session.getPreferences().setServerName(index,"");
                if(!curAddress.trim().equals(address) || empty) {
                    Log.d("***ListConnections", "Address changed");

                    // Push is unregistered only for a live connection, and this happens right
                    // away, before the new address is stored.
                    if(session.isConnected(index))
                    {
                        session.unregisterPush(index);
                    }
                    // After 1000 ms on MKApp.handler, the new address is written first. Writing
                    // before refreshConnection matters, because refreshConnection copies the
                    // preferences into the tile. With a network the stop flag is cleared and a
                    // linked connection is stopped; without one a message is shown. The adapter is
                    // notified last, so the refilled tile is drawn.
                    MKApp.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            session.getPreferences().setWampServer(index, address);
                            refreshConnection(index);
                            if (Utils.isNetworkAvailable(ListConnectionsActivity.this)) {
                                session.setStopRequested(index,false);
                                if (session.isLinked(index)) {
                                    session.stopConnection(index);
                                }
                            } else {
                                Utils.showMessageById(ListConnectionsActivity.this, R.string.network_not_available);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }
                addressDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addressDialog.dismiss();
            }
        });
        return dialogView;
    }

    /**
     * Builds a fresh dialog on each call. requestFeature must come before setContentView, or
     * Android throws when adding the title feature after content. The dialog wraps its content,
     * sits centred, dims what is behind it to 0.7 and has a transparent window background, so only
     * the inflated layout is visible. Both the back key and an outside touch cancel it.
     */
    private void setupAddressDialog( final int index ) {
        addressDialog = new Dialog(this);
        addressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        addressDialog.setCanceledOnTouchOutside(true);
        addressDialog.setContentView(createAddressDialogView( index ) );
        addressDialog.setCancelable(true);
        addressDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addressDialog.getWindow().setGravity(Gravity.CENTER);
        final LayoutParams lParams = addressDialog.getWindow().getAttributes();
        lParams.dimAmount = 0.7f;
        addressDialog.getWindow().setAttributes(lParams);
        addressDialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        addressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Builds the port editor for one connection index. It mirrors the address editor, with the
     * roles of address and port swapped: the field starts blank when a server name is stored,
     * otherwise it shows the stored port.
     */
    private View createPortDialogView( final int index ){
        final UserSession session = UserSession.getInstance(this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.port_dialog, null);
        final Button confirmButton = (Button)dialogView.findViewById(R.id.confirmButton);
        final Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
        final EditText portText = (EditText)dialogView.findViewById(R.id.editAddress);
        String name = session.getPreferences().getServerName(index);
        if(name != null && !name.equals(""))
            portText.setText("");
        else
            portText.setText(session.getPreferences().getWampPort(index));
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                portDialog.dismiss();
                final String port = portText.getEditableText().toString().trim();
                final String curPort = session.getPreferences().getWampPort(index);
                // Trimmed comparison again: an unchanged port or blank input returns without
                // saving anything.
                if(curPort.trim().equals(port) || port.equals(""))
                {
                    return;
                }
                boolean empty = false;
                // A stored server name is replaced by the typed port, and the stored address is
                // cleared along with it.
                if(!session.getPreferences().getServerName(index).equals(""))
                {
                    empty = true;
                    session.getPreferences().setWampServer(index,"");
                }
                session.getPreferences().setServerName(index,"");

                if(!curPort.trim().equals(port) || empty){
                    Log.d("***ListConnections", "Port changed");

                    if(session.isConnected(index))
                    {
                        session.unregisterPush(index);
                    }
                    // Same delayed sequence as the address editor. After 1000 ms it writes the
                    // port, runs refreshConnection, clears the stop flag and stops a linked
                    // connection when a network is available, then notifies the adapter.
                    MKApp.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            session.getPreferences().setWampPort(index, port);
                            refreshConnection(index);
                            if (Utils.isNetworkAvailable(ListConnectionsActivity.this)) {
                                session.setStopRequested(index,false);
                                if (session.isLinked(index)) {
                                    session.stopConnection(index);
                                }
                            } else {
                                Utils.showMessageById(ListConnectionsActivity.this, R.string.network_not_available);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }, 1000);
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                portDialog.dismiss();
            }
        });
        return dialogView;
    }

    /**
     * Same window setup as the address dialog: centred, wrapped, dimmed to 0.7 and cancellable by
     * the back key or an outside touch.
     */
    private void setupPortDialog( final int index ) {
        portDialog = new Dialog(this);
        portDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        portDialog.setCanceledOnTouchOutside(true);
        portDialog.setContentView(createPortDialogView( index ));
        portDialog.setCancelable(true);
        portDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        portDialog.getWindow().setGravity(Gravity.CENTER);
        final LayoutParams lParams = portDialog.getWindow().getAttributes();
        lParams.dimAmount = 0.7f;
        portDialog.getWindow().setAttributes(lParams);
        portDialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        portDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Replaces any open PCN dialog. When the session has no servers, a message is shown
     * instead of a dialog.
     */
    @Override
    public void showPcnDialog( final int index ) {
        if (pcnDialog != null && pcnDialog.isShowing())
            pcnDialog.dismiss();
        // A null or empty server map shows pcn_not_available, and the pcnDialog field keeps the
        // dialog that was dismissed above.
        final Map<String, UserSession.ServerInfo> items = UserSession.getInstance(this).getServers();
        if(items == null || items.size()==0) {
            Utils.showMessageById(this, R.string.pcn_not_available);
        }
        else {
            // Only ok == true acts. The credentials and locale passed to the callback are not read
            // here and no preference is written. After the 1000 ms delay, refreshConnection
            // refills the tile from whatever the preferences then hold.
            this.pcnDialog = Utils.createPcnDialog(index, this, true, new AuthCallback() {
                @Override
                public void onResult(boolean ok, final String login, final String password, String localeId) {
                    final UserSession session = UserSession.getInstance(ListConnectionsActivity.this);
                    if (ok) {
                        Log.d("***ListConnections", "Server changed");

                        if(session.isConnected( index ))
                        {
                            session.unregisterPush(index);
                        }
                        MKApp.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshConnection(index);
                                if (Utils.isNetworkAvailable(ListConnectionsActivity.this)) {
                                    session.setStopRequested(index,false);
                                    if (session.isLinked(index)) {
                                        session.stopConnection(index);
                                    }
                                } else {
                                    Utils.showMessageById(ListConnectionsActivity.this, R.string.network_not_available);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }, 1000);
                    }
                }
            });
            // Shown only in the branch that built it, so an empty server map never shows a stale
            // dialog.
            pcnDialog.show();
        }
    }

    // Clears pending values, resets the connection state and refreshes its list entry.
    private void refreshConnection(int index) {
        final UserSession session = UserSession.getInstance(this);
        // Pending login, password and port are blanked so no half-entered values survive the
        // reset.
        session.getPreferences().setPendingLogin(index,"");
        session.getPreferences().setPendingPassword(index,"");
        session.getPreferences().setPendingPort(index,"");

        Utils.clearPanelData(index, getApplicationContext());
        // The connection is marked disconnected with no stop requested, and its timer is replaced
        // by a short one through cancelTimer followed by startShortTimer.
        session.setConnected( index, false );
        session.setStopRequested(index, false);
        session.cancelTimer(index);
        session.startShortTimer(index);
        // Without pages the state reset above still applies, but no tile is refilled and setNotify
        // is not reached.
        if(session.panelPagerAdapter.getPages()==null)
            return;
        final GridTile tile = session.panelPagerAdapter.getPages().get(index);
        // The tile is refilled from preferences, so values written just before this call appear in
        // the list. Its image and hasError are cleared.
        tile.label = session.getPreferences().getServerName(index);
        tile.address = session.getPreferences().getWampServer(index);
        tile.port = session.getPreferences().getWampPort(index);
        tile.thumbnail = null;
        tile.login = session.getPreferences().getLogin(index);
        tile.password = session.getPreferences().getPassword(index);
        tile.hasError = false;
        tile.errorText = "";
        // Runs only after the tile has been refilled, at the end of the path that has pages.
        session.setNotify( index, true );
    }

    /**
     * Only redraws the visible rows; neither the adapter's list nor any dialog changes.
     */
    @Override
    protected void onUserUnavailable( final int index ) {
        connectionListView.invalidateViews();
    }

    @Override
    protected void onUserNeedsUpdate( final int index ) {
        connectionListView.invalidateViews();
    }

    /**
     * Session and event updates also just redraw the rows from the tiles already held by the
     * adapter.
     */
    @Override
    public void onSessionUpdated( final UserSession us )
    {
        connectionListView.invalidateViews();
    }

    @Override
    public void onEventsUpdated( final UserSession us, final ArrayList<Event> newList, final ArrayList<Event> oldList )
    {
        connectionListView.invalidateViews();
    }

    /**
     * Unlike the address and port dialogs, an outside touch does not cancel this one, but the back
     * key still does, because setCancelable(true) comes after.
     */
    private void setupPassForceDialog( final int index ) {
        passForceDialog = new Dialog(this);
        passForceDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        passForceDialog.setCanceledOnTouchOutside(false);
        passForceDialog.setContentView(createPassForceView( index ));
        passForceDialog.setCancelable(true);
        passForceDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        passForceDialog.getWindow().setGravity(Gravity.CENTER);
        final LayoutParams lParams = passForceDialog.getWindow().getAttributes();
        lParams.dimAmount = 0.7f;
        passForceDialog.getWindow().setAttributes(lParams);
        passForceDialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        passForceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Builds the forced password change: a new password and its confirmation, with no old
     * password. It requires network and a live connection.
     */
    private View createPassForceView( final int index ) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.pass_force_layout, null);
        final Button confirmButton = (Button)dialogView.findViewById(R.id.confirmButton);
        final Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
        final EditText newPwdField = (EditText)dialogView.findViewById(R.id.new_pwd);
        final EditText confPwdField = (EditText)dialogView.findViewById(R.id.conf_pwd);
        final UserSession session = UserSession.getInstance(this);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored once the dialog is gone or hidden, for example a second tap
                // after it has closed.
                if(passForceDialog == null || !passForceDialog.isShowing())
                    return;
                final String newPwd = newPwdField.getEditableText().toString();
                final String confPwd = confPwdField.getEditableText().toString();
                String info;

                // validatePassword reports a weak password by throwing one of four exceptions, and
                // each becomes the pwd_weak text plus its reason. Missing lowercase and missing
                // uppercase share the same reason text.
                try {
                    Utils.validatePassword(newPwd);
                }catch( Utils.NoDigitException nde ) {
                    info = getResources().getString(R.string.pwd_weak) + " " + getResources().getString(R.string.pwd_nodigit);
                    Utils.showMessage(ListConnectionsActivity.this, info);
                    return;
                }catch( Utils.NoLowercaseException nle ) {
                    info = getResources().getString(R.string.pwd_weak) + " " + getResources().getString(R.string.pwd_upper_lower);
                    Utils.showMessage(ListConnectionsActivity.this, info);
                    return;
                }catch( Utils.NoUppercaseException nue ) {
                    info = getResources().getString(R.string.pwd_weak) + " " + getResources().getString(R.string.pwd_upper_lower);
                    Utils.showMessage(ListConnectionsActivity.this, info);
                    return;
                }catch( Utils.ShortPasswordException spe ) {
                    info = getResources().getString(R.string.pwd_weak) + " " + getResources().getString(R.string.pwd_short);
                    Utils.showMessage(ListConnectionsActivity.this, info);
                    return;
                }

                // Runs only after validation passes, so an empty new password reaches this check
                // only if validatePassword accepts it. The checks go in order: empty fields, then
                // mismatch, then sending.
                if(newPwd.equals("") || confPwd.equals("")) {
                    Utils.showMessageById(ListConnectionsActivity.this, R.string.pwd_empty);
                }
                else if(!newPwd.equals(confPwd)) {
                    Utils.showMessageById(ListConnectionsActivity.this, R.string.pwd_conf);
                }
                else {
                    if (Utils.isNetworkAvailable(ListConnectionsActivity.this)) {
                        if (session.isConnected(index)) {

                            // Passes true as the fifth argument, where the ordinary password
                            // editor passes false. On success the returned user is stored, but the
                            // new password is not written to preferences here.
                            session.changePassword(index, session.getPreferences().getLogin(index), newPwd, Utils.getDeviceName(ListConnectionsActivity.this), true, new UserCallback() {
                                @Override
                                public void onUserLoaded(User user) {
                                    Utils.showMessageById( ListConnectionsActivity.this,
                                            R.string.pwd_force_succ);
                                    session.setUser(index, user);
                                    passForceDialog.dismiss();
                                }
                                @Override
                                public void onFailure(String code, String message) {
                                    if (message == null) {
                                        Utils.showMessageById(ListConnectionsActivity.this, R.string.pwd_force_fail);
                                    } else {
                                        Utils.showMessage(ListConnectionsActivity.this, getString(R.string.pwd_force_fail) + ": " + message);
                                    }
                                    passForceDialog.dismiss();
                                }
                            });
                        } else {
                            Utils.showMessageById(ListConnectionsActivity.this, R.string.no_connection);
                        }
                    } else {
                        Utils.showMessageById(ListConnectionsActivity.this, R.string.network_not_available);
                    }
                    // Reached whether or not the request was sent, so the dialog closes without
                    // waiting for the callback, whose own dismiss then finds it already closed.
                    passForceDialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(passForceDialog == null || !passForceDialog.isShowing())
                    return;
                passForceDialog.dismiss();
            }
        });
        return dialogView;

    }

    /**
     * Not cancelled by an outside touch; the back key or the cancel button closes it.
     */
    private void setupPassDialog( final int index ) {
        passDialog = new Dialog(this);
        passDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        passDialog.setCanceledOnTouchOutside(false);
        passDialog.setContentView(createPassView(index));
        passDialog.setCancelable(true);
        passDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        passDialog.getWindow().setGravity(Gravity.CENTER);
        final LayoutParams lParams = passDialog.getWindow().getAttributes();
        lParams.dimAmount = 0.7f;
        passDialog.getWindow().setAttributes(lParams);
        passDialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        passDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }
    /**
     * Builds the ordinary password change. The old password must match the stored one before
     * anything is sent, and the new password must pass validation and match its confirmation.
     */
    private View createPassView( final int index ) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.pass_dialog, null);
        final Button confirmButton = (Button)dialogView.findViewById(R.id.confirmButton);
        final Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
        final EditText oldText = (EditText)dialogView.findViewById(R.id.old_pwd);
        final EditText newPwdField = (EditText)dialogView.findViewById(R.id.new_pwd);
        final EditText confPwdField = (EditText)dialogView.findViewById(R.id.conf_pwd);
        final UserSession session = UserSession.getInstance(this);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(passDialog == null || !passDialog.isShowing())
                    return;
                final String oldPwd = oldText.getEditableText().toString();
                final String newPwd = newPwdField.getEditableText().toString();
                final String confPwd = confPwdField.getEditableText().toString();
                String info;

                try {
                    // Same validation and messages as the forced change; a weak new password stops
                    // here before the old password is checked.
                    Utils.validatePassword(newPwd);
                }catch( Utils.NoDigitException nde ) {
                    info = getResources().getString(R.string.pwd_weak) + " " + getResources().getString(R.string.pwd_nodigit);
                    Utils.showMessage(ListConnectionsActivity.this, info);
                    return;
                }catch( Utils.NoLowercaseException nle ) {
                    info = getResources().getString(R.string.pwd_weak) + " " + getResources().getString(R.string.pwd_upper_lower);
                    Utils.showMessage(ListConnectionsActivity.this, info);
                    return;
                }catch( Utils.NoUppercaseException nue ) {
                    info = getResources().getString(R.string.pwd_weak) + " " + getResources().getString(R.string.pwd_upper_lower);
                    Utils.showMessage(ListConnectionsActivity.this, info);
                    return;
                }catch( Utils.ShortPasswordException spe ) {
                    info = getResources().getString(R.string.pwd_weak) + " " + getResources().getString(R.string.pwd_short);
                    Utils.showMessage(ListConnectionsActivity.this, info);
                    return;
                }


                // Checks in order: any empty field, then an old password that differs from the
                // stored one (compared locally, without a network call), then a mismatched
                // confirmation.
                if(oldPwd.equals("") || newPwd.equals("") || confPwd.equals("")) {
                    Utils.showMessageById(ListConnectionsActivity.this, R.string.pwd_empty);
                }
                else if(!oldPwd.equals(session.getPreferences().getPassword(index))) {
                    Utils.showMessageById(ListConnectionsActivity.this, R.string.pwd_wrong);
                }
                else if(!newPwd.equals(confPwd)) {
                    Utils.showMessageById(ListConnectionsActivity.this, R.string.pwd_conf);
                }
                else {
                    if (Utils.isNetworkAvailable(ListConnectionsActivity.this)) {
                        if (session.isConnected(index)) {
                            // The timer is replaced by a short one before the request, and both
                            // callbacks cancel it when the answer arrives.
                            session.cancelTimer(index);
                            session.startShortTimer(index);
                            session.changePassword(index, session.getPreferences().getLogin(index), newPwd, Utils.getDeviceName(ListConnectionsActivity.this), false, new UserCallback() {

                                @Override
                                public void onUserLoaded(User user) {
                                    session.cancelTimer(index);
                                    Utils.showMessageById(ListConnectionsActivity.this, R.string.pwd_succ);
                                    session.setUser(index, user);
                                    // The new password is stored only after the server accepts it,
                                    // so a failed change leaves the stored password in place.
                                    session.getPreferences().setPassword(index, newPwd, true);
                                    passDialog.dismiss();
                                    // Announces the re-authentication with action_user_auth and
                                    // the index. That action is not in this activity's filter, so
                                    // only other receivers act on it.
                                    Intent broadcast = new Intent();
                                    broadcast.putExtra("ConnectivityService.extra_index", index);
                                    broadcast.setAction("ConnectivityService.action_user_auth");
                                    ListConnectionsActivity.this.sendBroadcast(broadcast);
                                }

                                @Override
                                public void onFailure(String code, String message) {
                                    session.cancelTimer(index);
                                    if (message == null) {
                                        Utils.showMessageById(ListConnectionsActivity.this, R.string.pwd_fail);
                                    } else {
                                        Utils.showMessage(ListConnectionsActivity.this, getString(R.string.pwd_fail) + ": " + message);
                                    }
                                    passDialog.dismiss();
                                }
                            });
                        } else {
                            Utils.showMessageById(ListConnectionsActivity.this, R.string.no_connection);
                        }
                    } else {
                        Utils.showMessageById(ListConnectionsActivity.this, R.string.network_not_available);
                    }
                    // As in the forced change, the dialog closes as soon as the request is issued
                    // or refused.
                    passDialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(passDialog == null || !passDialog.isShowing())
                    return;
                passDialog.dismiss();
            }
        });
        return dialogView;

    }

    /**
     * Not cancelled by an outside touch; the back key or the cancel button closes it.
     */
    private void setupUserDialog( final int index ) {
        userDialog = new Dialog(this);
        userDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        userDialog.setCanceledOnTouchOutside(false);
        userDialog.setContentView(createUserView( index ));
        userDialog.setCancelable(true);
        userDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        userDialog.getWindow().setGravity(Gravity.CENTER);
        final LayoutParams lParams = userDialog.getWindow().getAttributes();
        lParams.dimAmount = 0.7f;
        userDialog.getWindow().setAttributes(lParams);
        userDialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        userDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Builds the login editor. The login is prefilled from preferences and the password starts
     * blank, so both must be typed before confirm does anything.
     */
    private View createUserView( final int index ) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.change_user_dialog, null);
        final Button confirmButton = (Button)dialogView.findViewById(R.id.confirmButton);
        final Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
        final EditText loginField = (EditText)dialogView.findViewById(R.id.login);
        final EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
        final UserSession session = UserSession.getInstance(this);
        loginField.setText(session.getPreferences().getLogin(index));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userDialog == null || !userDialog.isShowing())
                    return;
                final String login = loginField.getEditableText().toString();
                final String password = passwordField.getEditableText().toString();
                // A blank login or password only shows lines_empty, and the dialog stays open for
                // correction.
                if(login.equals("") || password.equals("")) {
                    Utils.showMessageById(ListConnectionsActivity.this, R.string.lines_empty);
                }
                else {
                    // Push is unregistered right away for a live connection. The new credentials
                    // are written only in the delayed task, just before refreshConnection copies
                    // them into the tile.
                    if (session.isConnected(index)) {
                        session.unregisterPush(index);
                    }
                    MKApp.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            session.getPreferences().setLogin(index, login);
                            session.getPreferences().setPassword(index, password, true);
                            refreshConnection(index);
                            if (Utils.isNetworkAvailable(ListConnectionsActivity.this)) {
                                session.setStopRequested(index,false);
                                if (session.isLinked(index)) {
                                    session.stopConnection(index);
                                }
                            } else {
                                Utils.showMessageById(ListConnectionsActivity.this, R.string.network_not_available);
                            }
                            // The dialog is dismissed inside the delayed task, so it stays open
                            // for about a second after confirm.
                            userDialog.dismiss();
                        }
                    }, 1000);

                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(userDialog == null || !userDialog.isShowing())
                    return;
                userDialog.dismiss();
            }
        });
        return dialogView;

    }


    /**
     * Builds the removal confirmation. Confirm asks the session, taken from the application
     * context, to remove the connection at index; the list is notified and the dialog closed only
     * when onRemoved is called.
     */
    private View createConfirmationView( final int index ) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.user_confirmation_dialog, null);
        final TextView text = (TextView)dialogView.findViewById(R.id.text);
        text.setText(R.string.areyousure_connection);
        final Button confirmButton = (Button)dialogView.findViewById(R.id.confirmButton);
        final Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final UserSession us = UserSession.getInstance( getApplicationContext() );
                us.removeConnection(index, new UserSession.RemovalCallback() {
                    @Override
                    public void onRemoved() {
                        adapter.notifyDataSetChanged();
                        confirmationDialog.dismiss();
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationDialog.dismiss();
            }
        });
        return dialogView;

    }

    /**
     * setCancelable(false) comes after setCanceledOnTouchOutside(true). A Dialog cancels on an
     * outside touch only while it is cancelable, so this one closes only through its buttons or
     * onRemoved.
     */
    private void setupConfirmationDialog( final int index ) {
        confirmationDialog = new Dialog(this);
        confirmationDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setCanceledOnTouchOutside(true);
        confirmationDialog.setContentView(createConfirmationView( index ));
        confirmationDialog.setCancelable(false);
        confirmationDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        confirmationDialog.getWindow().setGravity(Gravity.CENTER);
        final LayoutParams lParams = confirmationDialog.getWindow().getAttributes();
        lParams.dimAmount = 0.7f;
        confirmationDialog.getWindow().setAttributes(lParams);
        confirmationDialog.getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        confirmationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Any showing confirmation is dismissed before the field is replaced, so at most one
     * confirmation dialog is showing from here.
     */
    private void showConfirmationDialog(final int index) {
        if(confirmationDialog != null && confirmationDialog.isShowing())
            confirmationDialog.dismiss();
        setupConfirmationDialog( index );
        confirmationDialog.show();
    }

    /**
     * An inner, non-static class, so it can reach the activity's dialog fields and methods. Its
     * private constructor leaves creation to the activity.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;
            final UserSession session = UserSession.getInstance(context);
            // A missing extra gives -1, which is passed on to the dialog builders unchanged.
            final int index = intent.getIntExtra("ConnectivityService.extra_index", -1);
            // Matches the action exactly against the registered strings. Each dialog branch
            // dismisses the old dialog, rebuilds it for index and shows it; an action that matches
            // no branch is ignored.
            if ("ConnectivityService.action_server".equals(intent.getAction())) {
                Log.i("***ListConnections", "Show server dialog");
                showPcnDialog( index );
            } else if ("ConnectivityService.action_address".equals(intent.getAction())) {
                Log.i("***ListConnections", "Show address dialog");
                if (addressDialog != null && addressDialog.isShowing()){
                    addressDialog.dismiss();
                }

                setupAddressDialog( index );
                addressDialog.show();
            } else if ("ConnectivityService.action_port".equals(intent.getAction())) {
                Log.i("***ListConnections", "Show port dialog");
                if (portDialog != null && portDialog.isShowing()){
                    portDialog.dismiss();
                }
                setupPortDialog( index );
                portDialog.show();
            } else if ("ConnectivityService.action_pass_force".equals(intent.getAction())) {
                Log.i("***ListConnections", "Show pass force dialog");
                if (passForceDialog != null && passForceDialog.isShowing()){
                    passForceDialog.dismiss();
                }
                setupPassForceDialog( index );
                passForceDialog.show();
            } else if ("ConnectivityService.action_pass".equals(intent.getAction())) {
                Log.i("***ListConnections", "Show pass dialog");
                if (passDialog != null && passDialog.isShowing()){
                    passDialog.dismiss();
                }
                setupPassDialog( index );
                passDialog.show();
            } else if ("ConnectivityService.action_user".equals(intent.getAction())) {
                Log.i("***ListConnections", "Show user dialog");
                if (userDialog != null && userDialog.isShowing()){
                    userDialog.dismiss();
                }
                setupUserDialog( index );
                userDialog.show();
            }else if ("ConnectivityService.action_update_connection_list".equals(intent.getAction())) {
                Log.i("***ListConnections", "Update connections");
                showConfirmationDialog(index);
            }
        }

    }

}

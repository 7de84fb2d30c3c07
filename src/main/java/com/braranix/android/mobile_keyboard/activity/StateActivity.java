/*
 * Shows the state of the session's current object and output group, fetched from the device
 * through UserSession. onCreate fills the fixed title fields and clears the others, then calls
 * loadState. loadState runs again on a connection-icon tap and on each session update. loadState
 * picks one of three branches: no network, connected, or disconnected. Only the connected branch
 * sends a request, and its callback posts UI changes with runOnUiThread and stores the result back
 * into the session. A short per-index timer is kept while a request is in flight and cancelled on
 * reply or on destroy.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import unnamed.DeviceState;
import unnamed.ObjectStateText;
import unnamed.OperationCallback;

public class StateActivity extends BaseActivity {
    private TextView noDataView;
    private ProgressBar progressBar;

    /**
     * Read from the ConnectivityService.extra_index extra, or -1 when it is absent. It keys every
     * timer and connection call on UserSession and is passed on to ZoneActivity.
     */
    private int activityIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.state_activity);

        Intent intent = getIntent();
        activityIndex = intent.getIntExtra("ConnectivityService.extra_index", -1);

        final Button zoneButton = (Button)findViewById(R.id.showZone);
        zoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ZoneActivity.launch(StateActivity.this, activityIndex);
            }
        });
        // The button stays hidden until a successful load reports at least one item in the output
        // group.
        zoneButton.setVisibility(View.INVISIBLE);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final UserSession userSession = UserSession.getInstance(this);

        String groupName = userSession.store.outputGroup.name;

        TextView objectTitle = (TextView)findViewById(R.id.objectTitle);
        TextView objectName = (TextView)findViewById(R.id.objectName);
        TextView objectAddress = (TextView)findViewById(R.id.objectAddress);
        TextView typeText = (TextView)findViewById(R.id.typeText);
        ImageView mainText = (ImageView)findViewById(R.id.mainText);
        ImageView resText = (ImageView)findViewById(R.id.resText);
        ImageView testText = (ImageView)findViewById(R.id.testText);
        TextView signalText = (TextView)findViewById(R.id.signalText);
        ImageView signalImage = (ImageView)findViewById(R.id.signalImage);
        TextView groupText = (TextView)findViewById(R.id.groupText);
        TextView deviceText = (TextView)findViewById(R.id.deviceText);
        ImageView line3 = (ImageView)findViewById(R.id.line3);

        // The title is built only when the object name is known; it reads outputGroup.id, so
        // outputGroup must be set here.
        if (userSession.store.name != null)
            objectTitle.setText(getResources().getString(R.string.object_title) + " " +
                    userSession.store.name + "\n" +
                    getResources().getString(R.string.group_main_title) + " " +
                    Integer.toString(userSession.store.outputGroup.id));

        // Each "&quo" in the stored name is shown as a double-quote character.
        if (groupName != null)
            objectName.setText(groupName.replace("&quo", "\""));

        // Every state field starts empty, so nothing from an earlier object shows before loadState
        // fills it.
        objectAddress.setText("");

        typeText.setText("");

        mainText.setImageDrawable(null);
        resText.setImageDrawable(null);
        testText.setImageDrawable(null);
        signalImage.setImageDrawable(null);
        signalText.setVisibility(View.GONE);
        groupText.setText("");
        groupText.setCompoundDrawables(null, null, null, null);
        deviceText.setText("");
        line3.setVisibility(View.VISIBLE);

        progressBar = (ProgressBar)findViewById(R.id.progress1);
        noDataView = (TextView)findViewById(R.id.noData);

        // The connection icon reloads on tap, and loadState re-enables it in every branch, so
        // repeated taps cannot start overlapping requests.
        loadState(userSession);

        getConnectionIcon().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadState(userSession);            
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer for this index stops a pending short timer from outliving the
        // screen.
        super.onDestroy();

        UserSession userSession = UserSession.getInstance(this);
        userSession.cancelTimer(activityIndex);
    }

    @Override
    public void onSessionUpdated(UserSession session) {
        // Any session update triggers a full reload rather than a partial refresh.
        loadState(session);
    }

    /**
     * The serial number and group id are read from the session store at call time, so a store
     * replaced by an earlier success is used on the next call.
     */
    private void loadState(final UserSession userSession) {
        String serialNumber = userSession.store.name;
        int groupId = userSession.store.outputGroup.id;

        final TextView objectAddress = (TextView)findViewById(R.id.objectAddress);
        final TextView typeText = (TextView)findViewById(R.id.typeText);
        final ImageView mainText = (ImageView)findViewById(R.id.mainText);
        final ImageView resText = (ImageView)findViewById(R.id.resText);
        final ImageView testText = (ImageView)findViewById(R.id.testText);
        final TextView signalText = (TextView)findViewById(R.id.signalText);
        final ImageView signalImage = (ImageView)findViewById(R.id.signalImage);
        final TextView groupText = (TextView)findViewById(R.id.groupText);
        final Button zoneButton = (Button)findViewById(R.id.showZone);
        final ImageView line3 = (ImageView)findViewById(R.id.line3);

        // The spinner shows and the icon is disabled while loading. The no-network, reply and
        // disconnected paths each re-enable the icon and hide the spinner.
        line3.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        getConnectionIcon().setEnabled(false);

        zoneButton.setVisibility(View.INVISIBLE);
        
        final TextView deviceText = (TextView)findViewById(R.id.deviceText);
        deviceText.setText("");

        // Nothing is sent without a network; the no-data message is shown instead.
        if (!Utils.isNetworkAvailable(this)) {
            getConnectionIcon().setEnabled(true);
            line3.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            Utils.showMessageById(this, R.string.network_not_available);
        }
        else if (userSession.isConnected(activityIndex)) {

            // Restarting the short timer gives each request a fresh window. Both callbacks cancel
            // it before touching the UI.
            userSession.cancelTimer(activityIndex);
            userSession.startShortTimer(activityIndex);

            UserSession.getInstance(this).getPanelState(activityIndex, serialNumber, groupId, new OperationCallback() {
                @Override
                public void onSuccess(final DeviceState state) {
                    userSession.cancelTimer(activityIndex);        
                    // The callback may arrive off the main thread, so all view changes are posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showConnectIcon(activityIndex);
                            getConnectionIcon().setEnabled(true);
                            // Replacing the session store here means later loads, and other
                            // screens, read this state's name and group.
                            UserSession.getInstance(StateActivity.this).store = state;
                            noDataView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);

                            // A null state or output group leaves the fields cleared, with only
                            // the spinner hidden.
                            if (state != null && state.outputGroup != null) {
                                objectAddress.setText(state.outputGroup.status);

                                typeText.setText(ObjectStateText.getObjectStateText(StateActivity.this, state.type));

                                // Drawable decoding can run out of memory. The error is logged,
                                // garbage collection is requested, and the group and device fields
                                // below are still filled.
                                try {
                                    if (state.online) {
                                        mainText.setImageResource(R.drawable.menu_ok);
                                    }
                                    else {
                                        mainText.setImageResource(R.drawable.menu_cancel);
                                    }
                                    if (state.armed) {
                                        resText.setImageResource(R.drawable.menu_ok);
                                    }
                                    else {
                                        resText.setImageResource(R.drawable.menu_cancel);
                                    }
                                    if (state.ready) {
                                        testText.setImageResource(R.drawable.menu_ok);
                                    }
                                    else {
                                        testText.setImageResource(R.drawable.menu_cancel);
                                    }

                                    // With no icon for this mode, a "-" text takes the image's
                                    // place.
                                    Drawable icon = Utils.getSignalIcon(StateActivity.this, state.mode);
                                    if (icon != null) {
                                        signalText.setVisibility(View.GONE);
                                        signalImage.setVisibility(View.VISIBLE);
                                        signalImage.setImageDrawable(icon);
                                    }
                                    else {
                                        signalText.setVisibility(View.VISIBLE);
                                        signalImage.setVisibility(View.GONE);
                                        signalText.setText("-");
                                    }
                                }
                                catch (OutOfMemoryError ex) {
                                    Log.e("*** StateActivity", "Out of memory during decode: " + ex.getMessage());
                                    System.gc();
                                }
                                catch (Exception ex) {
                                    Log.e("*** StateActivity", "Exception during decode: " + ex.getMessage());
                                }

                                if (state.outputGroup.enabled) {
                                    groupText.setText(getResources().getString(R.string.group_state_true));
                                    groupText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.guard_ok), null, null, null);
                                }
                                else {
                                    groupText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.guard_cancel), null, null, null);
                                    groupText.setText(getResources().getString(R.string.group_state_false));
                                }

                                // The zone button and divider appear only for a non-null,
                                // non-empty item list. An empty list hides the divider entirely.
                                if (state.outputGroup.items != null && state.outputGroup.items.size() > 0) {
                                    zoneButton.setVisibility(View.VISIBLE);
                                    line3.setVisibility(View.VISIBLE);
                                }
                                else {
                                    zoneButton.setVisibility(View.INVISIBLE);
                                    line3.setVisibility(View.GONE);
                                }

                                // Joins address and serial, skipping empty ones: "A" and "S" give
                                // "A, S", "" and "S" give "S", and two empty values leave the text
                                // blank.
                                String deviceAndSerialText = "";
                                if (!state.address.equals("")) {
                                    deviceAndSerialText = state.address;
                                    if (!state.serial.equals(""))
                                        deviceAndSerialText += ", " + state.serial;
                                }
                                else {
                                    if (!state.serial.equals(""))
                                        deviceAndSerialText = state.serial;
                                }

                                deviceText.setText(deviceAndSerialText);
                            }

                        }
                    });
                }

                @Override
                public void onError(String errorCode, final String errorMessage) {
                    // On error, the button stays hidden and the no-data message appears beside the
                    // error text.
                    Log.e("*** StateActivity", "Get state error: " + errorCode + " " + errorMessage);
                    userSession.cancelTimer(activityIndex);        
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showConnectIcon(activityIndex);
                            getConnectionIcon().setEnabled(true);

                            Utils.showMessage(StateActivity.this, 
                                    getResources().getString(R.string.object_error) + ": " + errorMessage);
                            zoneButton.setVisibility(View.INVISIBLE);
                            line3.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
        else {
            // The network is up but the session is not connected for this index, so no request is
            // made.
            getConnectionIcon().setEnabled(true);
            line3.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            Utils.showMessageById(this, R.string.no_connection);
        }

        // The icon reflects connection state at the time of the call, and a later success callback
        // calls showConnectIcon again.
        if (UserSession.getInstance(this).isConnected(activityIndex))
            showConnectIcon(activityIndex);
        else
            showDisconnectIcon(activityIndex);
    }
}

/*
 * Shows the output zones of the current device store as a list and lets the user ask for signal
 * strength, reload the list, and switch a single zone off or on by sending commands through
 * Utils.sendCommand. onCreate reads the index from the launch intent, checks
 * session.store.commands to decide whether the signal panel and the switching menu are offered,
 * and fills one ZoneAdapter from session.store.outputGroup.items. refreshZones asks UserSession
 * for a fresh panel state under a short timer; on success it replaces session.store and rebinds
 * the same adapter on the UI thread. Each command that returns a nonzero request id opens a
 * progress dialog whose decor view is tagged with that id. CommandDialogReceiver is registered
 * only between onResume and onPause, and it closes the dialog when a broadcast carries the
 * matching id.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import unnamed.ActionMenu;
import unnamed.ActionMenuItem;
import unnamed.CommandIcon;
import unnamed.DeviceState;
import unnamed.OperationCallback;
import unnamed.ZoneAdapter;

/**
 * Extends BaseActivity and uses its initLayout, getConnectionIcon and connect or disconnect icon
 * helpers; onSessionUpdated overrides its hook so that a session update reloads the list.
 */
public class ZoneActivity extends BaseActivity {

    private ListView listView;
    private ProgressBar progressBar;
    private TextView noDataView;
    /**
     * Read from the launch intent, and -1 when the extra is missing; the same value is passed to
     * every isConnected, sendCommand, timer, getPanelState and icon call here, so all of them
     * address one index.
     */
    private int zoneIndex;
    private ZoneAdapter zoneAdapter;
    /**
     * Set when the store lists command 57 or 58; it gates the item-click menu and is only ever set
     * to true, on creation and again after a successful refresh.
     */
    private boolean hasCommandItems;
    /**
     * Holds the one progress dialog this screen tracks; showCommandProgress replaces it, and the
     * receiver and onDestroy read it to dismiss it.
     */
    private Dialog commandDialog;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts are
     * handled only while the screen is in the foreground.
     */
    CommandDialogReceiver commandDialogReceiver;

    private LinearLayout rssiPanel;
    private Button reloadButton;
    private TextView signalTitle;
    /**
     * Computed once in onCreate from command 63 and passed to ZoneAdapter; refreshZones does not
     * recompute it, so the panel visibility stays as first set.
     */
    private boolean hasSignalInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.zone_activity);
        // launch always supplies this extra under the same key, so the -1 default appears only
        // when another caller omits it.
        this.zoneIndex = getIntent().getIntExtra("ConnectivityService.extra_index", -1);
        this.commandDialogReceiver = new CommandDialogReceiver();

        View backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.listview);

        rssiPanel = (LinearLayout) findViewById(R.id.rssiPanel);
        reloadButton = (Button) findViewById(R.id.reloadButton);
        signalTitle = (TextView) findViewById(R.id.signalTitle);

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in a fixed order, network first and then the session connection;
                // failing either shows a message and sends nothing.
                if (Utils.isNetworkAvailable(ZoneActivity.this)) {
                    UserSession session = UserSession.getInstance(ZoneActivity.this);
                    if (session.isConnected(zoneIndex)) {
                        // command 63 requests the signal strength
                        int requestId = Utils.sendCommand(zoneIndex, ZoneActivity.this, 63, session.store.name, session.store.outputGroup.id, 0, "", null);
                        // Only a nonzero id opens the dialog, because the receiver matches
                        // dismissals by this id and ignores 0.
                        if (requestId != 0) {
                            showCommandProgress(requestId);
                        }
                    } else {
                        Utils.showMessageById(ZoneActivity.this, R.string.no_connection);
                    }
                } else {
                    Utils.showMessageById(ZoneActivity.this, R.string.network_not_available);
                }
            }
        });

        // The listeners below capture this reference and read session.store only when they fire,
        // so a store that refreshZones later assigns on this object is what later clicks see.
        final UserSession session = UserSession.getInstance(this);

        // A null command list leaves hasSignalInfo false, which hides the panel and title.
        if (session.store.commands != null) {
            for (CommandIcon icon : session.store.commands) {
                if (icon.command == 63) {
                    hasSignalInfo = true;
                    break;
                }
            }
        }

        if (hasSignalInfo) {
            rssiPanel.setVisibility(View.VISIBLE);
            signalTitle.setVisibility(View.VISIBLE);
        } else {
            rssiPanel.setVisibility(View.GONE);
            signalTitle.setVisibility(View.GONE);
        }

        // One adapter serves the activity's whole lifetime; refreshZones passes new items into it
        // instead of creating another.
        zoneAdapter = new ZoneAdapter(LayoutInflater.from(this), false, hasSignalInfo);

        // With null items the list gets no adapter here and keeps the visibility set in the
        // layout.
        if (session.store.outputGroup.items != null) {
            zoneAdapter.setZones(session.store.outputGroup.items);
            listView.setAdapter(zoneAdapter);
            zoneAdapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
        }

        // commands 57 and 58 switch a zone off and on
        if (session.store.commands != null) {
            for (CommandIcon icon : session.store.commands) {
                if (icon.command == 57 ||
                        icon.command == 58) {
                    hasCommandItems = true;
                    break;
                }
            }
        }


        // Tapping the connection icon reloads the panel state through refreshZones with the
        // captured session.
        getConnectionIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshZones(session);
            }
        });

        this.progressBar = (ProgressBar) this.findViewById(R.id.progress1);
        this.noDataView = (TextView) this.findViewById(R.id.noData);
        // Both start hidden; only refreshZones shows the progress bar or the no-data text.
        progressBar.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        // The icon is set from the connection state once here; refreshZones later shows the
        // connected icon after a success reply and after an error reply alike.
        if (UserSession.getInstance(this).isConnected(this.zoneIndex)) {
            showConnectIcon(this.zoneIndex);
        } else {
            showDisconnectIcon(this.zoneIndex);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Without command 57 or 58 in the store, tapping a row does nothing.
                if (hasCommandItems) {

                    // While the output group is flagged enabled (armed), a message is shown and no
                    // switching menu opens.
                    if (session.store.outputGroup.enabled) {
                        Utils.showMessageById(ZoneActivity.this, R.string.zone_alert);
                    } else {
                        // Shadows the outer session with a fresh getInstance lookup; the menu
                        // listener below uses this one.
                        final UserSession session = UserSession.getInstance(ZoneActivity.this);
                        DeviceState store = session.store;
                        ActionMenuItem offItem = new ActionMenuItem(1, getString(R.string.zone_off_command), null);
                        ActionMenuItem onItem = new ActionMenuItem(2, getString(R.string.zone_on), null);

                        ActionMenu menu = new ActionMenu(ZoneActivity.this, 1);
                        // Each tap adds exactly one item: the on item for a zone whose type is 7
                        // and the off item for any other. For example, a tapped zone with type 7
                        // shows only zone_on, with id 2, which leads to command 58.
                        if (session.store.outputGroup.items.get(position).type == 7) {
                            menu.addItem(onItem);
                        } else {
                            menu.addItem(offItem);
                        }

                        menu.setListener(new ActionMenu.ActionMenuListener() {
                            @Override
                            public void onMenuItemSelected(ActionMenu menu, int which, int itemId) {
                                // Item id 1, the off item, sends 57 and item id 2, the on item,
                                // sends 58; each applies the same network and connection checks as
                                // the signal button.
                                switch (itemId) {
                                    case 1:
                                        if (Utils.isNetworkAvailable(ZoneActivity.this)) {
                                            if (session.isConnected(zoneIndex)) {
                                                // items.get(position) is read again when the item is
                                                // chosen, so the zone id comes from whatever store
                                                // is current at that moment.
                                                int requestId = Utils.sendCommand(zoneIndex, ZoneActivity.this, 57, session.store.name, session.store.outputGroup.id, session.store.outputGroup.items.get(position).id, "", null);
                                                if (requestId != 0) {
                                                    showCommandProgress(requestId);
                                                }
                                            } else {
                                                Utils.showMessageById(ZoneActivity.this, R.string.no_connection);
                                            }
                                        } else {
                                            Utils.showMessageById(ZoneActivity.this, R.string.network_not_available);
                                        }
                                        break;
                                    case 2:
                                        if (Utils.isNetworkAvailable(ZoneActivity.this)) {
                                            if (session.isConnected(zoneIndex)) {
                                                int requestId = Utils.sendCommand(zoneIndex, ZoneActivity.this, 58, session.store.name, session.store.outputGroup.id, session.store.outputGroup.items.get(position).id, "", null);

                                                if (requestId != 0) {
                                                    showCommandProgress(requestId);
                                                }
                                            } else {
                                                Utils.showMessageById(ZoneActivity.this, R.string.no_connection);
                                            }
                                        } else {
                                            Utils.showMessageById(ZoneActivity.this, R.string.network_not_available);
                                        }
                                        break;
                                }
                            }
                        });

                        menu.show(view);
                    }
                }

            }
        });
    }

    /**
     * Puts the index under the extra key that onCreate reads, so callers do not need to know that
     * key.
     */
    public static void launch(Context context, int zoneIndex) {
        Intent intent = new Intent(context, ZoneActivity.class);
        intent.putExtra("ConnectivityService.extra_index", zoneIndex);
        context.startActivity(intent);
    }

    /**
     * The connection icon is disabled first to stop repeated reloads; every path re-enables it:
     * the success and error callbacks, the no-connection branch and the no-network branch.
     */
    private void refreshZones(final UserSession session) {
        String name = session.store.name;
        int groupId = session.store.outputGroup.id;
        getConnectionIcon().setEnabled(false);

        // The list is hidden and progress is shown before the checks; both early-exit branches
        // make the list visible again and hide the progress bar.
        progressBar.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        if (Utils.isNetworkAvailable(this)) {
            if (session.isConnected(zoneIndex)) {
                progressBar.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                // Any running timer for this index is cancelled before the short one starts, so
                // only one runs; both callbacks and onDestroy cancel it again.
                session.cancelTimer(this.zoneIndex);
                session.startShortTimer(this.zoneIndex);
                // The callbacks post their view changes with runOnUiThread, so they may be invoked
                // from a background thread; cancelTimer runs before that post.
                UserSession.getInstance(ZoneActivity.this).getPanelState(this.zoneIndex, name, groupId, new OperationCallback() {

                    @Override
                    public void onSuccess(final DeviceState result) {
                        session.cancelTimer(zoneIndex);
                        ZoneActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showConnectIcon(zoneIndex);
                                getConnectionIcon().setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                noDataView.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                // A null result or a null outputGroup keeps the old store and
                                // adapter contents, and the list stays visible with its previous
                                // rows.
                                if (result == null || result.outputGroup == null) return;
                                // Assigning here replaces the store that the click listeners and
                                // later refreshes read through this session object.
                                session.store = result;

                                if (session.store.outputGroup.items != null) {
                                    zoneAdapter.setZones(session.store.outputGroup.items);
                                    listView.setAdapter(zoneAdapter);
                                    zoneAdapter.notifyDataSetChanged();
                                    listView.setVisibility(View.VISIBLE);
                                }

                                // This re-scan can only turn hasCommandItems on; a reply without
                                // 57 or 58 leaves its earlier value in place.
                                if (result.commands != null) {
                                    for (CommandIcon icon : result.commands) {
                                        if (icon.command == 57 ||
                                                icon.command == 58) {
                                            hasCommandItems = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final String message, final String errorTitle) {
                        session.cancelTimer(zoneIndex);
                        ZoneActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showConnectIcon(zoneIndex);
                                progressBar.setVisibility(View.GONE);
                                noDataView.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                                getConnectionIcon().setEnabled(true);
                                // The text shown is the object_error string, a colon, and
                                // errorTitle.
                                Utils.showMessage(ZoneActivity.this, getResources().getString(R.string.object_error) + ": " + errorTitle);
                            }
                        });
                    }
                });
            } else {
                getConnectionIcon().setEnabled(true);
                Utils.showMessageById(ZoneActivity.this, R.string.no_connection);
                progressBar.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        } else {
            getConnectionIcon().setEnabled(true);
            Utils.showMessageById(ZoneActivity.this, R.string.network_not_available);
            progressBar.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSessionUpdated(UserSession session) {
        refreshZones(session);
    }

    /**
     * Cancelling the timer here stops a pending short timer from outliving the screen; a command
     * dialog still showing closes with it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        UserSession session = UserSession.getInstance(this);
        session.cancelTimer(this.zoneIndex);
        if (this.commandDialog != null && this.commandDialog.isShowing()) {
            this.commandDialog.dismiss();
        }
    }

    /**
     * Builds a new untitled dialog that is cancelable by the back key or an outside touch, sized
     * to its content and centred, with a 0.7 dim behind it and a transparent window background so
     * that only the inflated layout is drawn.
     */
    private void createCommandDialog(int requestId) {

        if (this.commandDialog != null) {
            if (this.commandDialog.isShowing()) {
                this.commandDialog.dismiss();
            }
        }

        commandDialog = new Dialog(this);

        // Android requires requestFeature to be called before setContentView adds content; with
        // the order reversed it throws.
        commandDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        commandDialog.setCanceledOnTouchOutside(true);
        commandDialog.setContentView(createCommandDialogView());
        commandDialog.setCancelable(true);
        commandDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        commandDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = commandDialog.getWindow().getAttributes();
        // The dim amount only takes effect because FLAG_DIM_BEHIND is added after it.
        lp.dimAmount = 0.7f;
        commandDialog.getWindow().setAttributes(lp);
        commandDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        commandDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Inflates the confirmation layout with no parent; both cancel buttons only dismiss the
     * dialog, and the report spinner is hidden.
     */
    private View createCommandDialogView() {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent ignores the root's layout parameters; the window's
        // setLayout in createCommandDialog sizes the dialog instead.
        View dialogView = factory.inflate(R.layout.command_conf_dialog, null);

        Button buttonCancel = (Button) dialogView.findViewById(R.id.cancelButton);
        buttonCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (commandDialog != null) {
                            if (commandDialog.isShowing()) {
                                commandDialog.dismiss();
                            }
                        }
                    }
                }
        );

        Button buttonNo = (Button) dialogView.findViewById(R.id.cancelButton1);
        buttonNo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (commandDialog != null) {
                            if (commandDialog.isShowing()) {
                                commandDialog.dismiss();
                            }
                        }
                    }
                }
        );

        Spinner spinner = (Spinner) dialogView.findViewById(R.id.report_spinner);
        spinner.setVisibility(View.GONE);

        return dialogView;
    }

    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter ncFilter = new IntentFilter();
        ncFilter.addAction("CommandReceiver.action_command_dialog");
        registerReceiver(commandDialogReceiver, ncFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws when the receiver is not registered, so the failure is logged
        // rather than allowed to crash onPause.
        try {
            unregisterReceiver(commandDialogReceiver);
        } catch (Exception e) {
            Log.d("*** ZoneActivity", "Failed to unregister: " + e.getMessage());
        }
    }

    class CommandDialogReceiver extends BroadcastReceiver {
        private CommandDialogReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The empty default makes a null intent, or an intent without an action, return at the
            // length check.
            String action = "";
            if (intent != null) {
                action = intent.getAction();
            }

            if (action == null || action.length() < 1) return;

            if ("CommandReceiver.action_command_dialog".equals(action)) {
                int requestId = intent.getIntExtra("CommandReceiver.extra_dialog_data", 0);
                if (requestId != 0) {
                    if (commandDialog != null) {
                        if (commandDialog.isShowing()) {
                            View popupDialogView = commandDialog.getWindow().getDecorView();
                            if (popupDialogView != null) {
                                // The tag is the request id that showCommandProgress set on this
                                // same decor view. For example, a dialog tagged 42 stays open for
                                // a broadcast carrying 41 and closes for 42, so a reply to an
                                // older request cannot close a newer dialog.
                                int tag = (Integer) popupDialogView.getTag();
                                if (tag == requestId) {
                                    commandDialog.dismiss();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses the confirmation layout as a progress notice. It hides the title, command text,
     * placeholder text, spinner and cancel button, shows the in-progress text and a progress bar,
     * and leaves a single button that only dismisses.
     */
    private void showCommandProgress(int requestId) {

        if (this.commandDialog != null) {
            if (this.commandDialog.isShowing()) {
                this.commandDialog.dismiss();
            }
        }

        // createCommandDialog builds a new Dialog each time, so any dialog still showing is
        // dismissed first; otherwise only the newest would stay reachable through commandDialog.
        createCommandDialog(requestId);
        commandDialog.setCancelable(true);
        commandDialog.setCanceledOnTouchOutside(true);
        View view = commandDialog.getWindow().getDecorView();
        // The id is boxed as an Integer tag, which the receiver unboxes and compares.
        view.setTag(requestId);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setVisibility(View.GONE);

        TextView command = (TextView) view.findViewById(R.id.command);
        TextView text = (TextView) view.findViewById(R.id.text);
        TextView faketext = (TextView) view.findViewById(R.id.faketext);
        Button yesButton = (Button) view.findViewById(R.id.confirmButton);
        Button noButton = (Button) view.findViewById(R.id.cancelButton);
        noButton.setVisibility(View.GONE);
        View btn_layout = (View) view.findViewById(R.id.button_layout);

        faketext.setVisibility(View.GONE);
        Spinner spinner = (Spinner) view.findViewById(R.id.report_spinner);
        spinner.setVisibility(View.GONE);
        command.setVisibility(View.GONE);

        text.setText(R.string.сommand_in_progress);
        yesButton.setText(R.string.eng_yes);

        // The cast assumes the button's parent in command_conf_dialog is a LinearLayout; any other
        // parent type would throw ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) yesButton.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        yesButton.setLayoutParams(params);


        LinearLayout.LayoutParams btnparams = (LinearLayout.LayoutParams) btn_layout.getLayoutParams();
        btnparams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        btnparams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Centre-horizontal gravity places the button row within its LinearLayout parent once the
        // row is shrunk to wrap its content.
        btnparams.gravity = Gravity.CENTER_HORIZONTAL;

        // Converts 24 dp of horizontal padding and 8 dp of vertical padding to pixels for the
        // current screen density.
        yesButton.setPadding(Utils.dpToPx(this, 24), Utils.dpToPx(this, 8), Utils.dpToPx(this, 24), Utils.dpToPx(this, 8));

        btn_layout.setLayoutParams(btnparams);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandDialog.dismiss();
            }
        });

        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        // Shown only after every view is configured, so the dialog appears already in its progress
        // state.
        commandDialog.show();
    }
}

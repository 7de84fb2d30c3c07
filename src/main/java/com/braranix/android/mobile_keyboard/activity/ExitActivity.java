/*
 * Shows the outputs of the current group of the store held in UserSession for one connection
 * index, and lets the user send a command for an output. onCreate fills the header and calls
 * onSessionUpdated, which runs loadOutputs. loadOutputs asks the session for panel state through
 * an OperationCallback, replaces session.store with the result, filters the outputs by the
 * configured number range and fills the list. Tapping an output in state 0 or 1 sends command 43
 * or 44, optionally after a confirmation dialog. A nonzero result from Utils.sendCommand opens a
 * progress dialog tagged with that value, and CommandDialogReceiver closes it when a broadcast
 * carries the same value.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.ArrayList;
import java.util.List;

import unnamed.CommandIcon;
import unnamed.DeviceState;
import unnamed.OperationCallback;
import unnamed.OutputAdapter;
import unnamed.OutputEntry;

public class ExitActivity extends BaseActivity {

    /**
     * progressBar, listView and noDataView are shown in turn: loading shows the progress bar, a
     * filled result shows the list, and an empty result, an error or no connection shows
     * noDataView.
     */
    private ListView listView;
    private ProgressBar progressBar;
    private TextView noDataView;

    /**
     * Created once in onCreate and attached to the list again on each successful load.
     */
    private OutputAdapter adapter;

    /**
     * Connection index from the launching intent, -1 when the extra is absent; every session call,
     * timer and command in this class passes it.
     */
    private int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.exit_activity);

        final Intent intent = getIntent();
        index = intent.getIntExtra("ConnectivityService.extra_index", -1);

        // The receiver must exist before onResume registers it, and Android calls onResume after
        // onCreate.
        receiver = new CommandDialogReceiver();

        // Back button click
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = findViewById(R.id.progress1);
        noDataView = findViewById(R.id.noData);
        listView = findViewById(R.id.listview);

        adapter = new OutputAdapter(LayoutInflater.from(this));

        final TextView titleTextView = findViewById(R.id.objectTitle);
        final TextView objectName = findViewById(R.id.objectName);
        final TextView objectAddress = findViewById(R.id.objectAddress);

        final UserSession session = UserSession.getInstance(this);
        // The header line is set only when the store has a name, but session.store.outputGroup is
        // read with no null check, so onCreate needs a store with an output group already in the
        // session.
        if (session.store.name != null) {
            titleTextView.setText(getResources().getString(R.string.object_title) +
                    " " + session.store.name + "\n" +
                    getResources().getString(R.string.group_main_title) +
                    " " + session.store.outputGroup.id);
        }
        final String name = session.store.outputGroup.name;
        if (name != null) {
            // Every occurrence of the four characters "&quo" becomes a double quote, so "A&quoB"
            // shows as A"B.
            objectName.setText(name.replace("&quo", "\""));
        }
        objectAddress.setText(session.store.outputGroup.status);

        // Starts in the loading state with the connection icon disabled; loadOutputs enables the
        // icon again when the request ends or cannot be made.
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        getConnectionIcon().setEnabled(false);

        onSessionUpdated(session);

        // Tapping the connection icon repeats the load with the same session object, showing the
        // progress bar again first.
        getConnectionIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);

                onSessionUpdated(session);
            }
        });

        // Sets the icon from the connection state right away; loadOutputs sets it again while it
        // runs and when the state request returns.
        if (UserSession.getInstance(this).isConnected(index)) {
            showConnectIcon(index);
        } else {
            showDisconnectIcon(index);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.d("*** ExitActivity", "Item clicked");

                // pos indexes the list the adapter holds at the time of the tap.
                final OutputEntry item = (OutputEntry) adapter.getItem(pos);

                // Only outputs in state 0 or 1 react to a tap: state 0 sends command 43, state 1
                // sends command 44, and any other state does nothing.
                if (item.state == 0 || item.state == 1) {

                    // With the pref_confirm_output preference on, the command is sent from the
                    // confirmation dialog's button; with it off, the command is sent at once.
                    if (session.getPreferences().getBoolean("pref_confirm_output")) {
                        // A confirmation dialog still showing is closed before the field is
                        // overwritten, so no dialog stays on screen without a reference.
                        if (outputConfirmDialog != null && outputConfirmDialog.isShowing()) {
                            outputConfirmDialog.dismiss();
                        }

                        createConfirmDialog();

                        // createConfirmDialog has just replaced outputConfirmDialog, so these views
                        // belong to the new dialog and not to one that was dismissed above.
                        final View dialogView = outputConfirmDialog.getWindow().getDecorView();

                        final TextView title = dialogView.findViewById(R.id.command);
                        final TextView text = dialogView.findViewById(R.id.text);
                        final TextView faketext = dialogView.findViewById(R.id.faketext);
                        final Button confirmButton = dialogView.findViewById(R.id.confirmButton);

                        // The shared command_conf_dialog layout also holds a fake text and a
                        // report spinner, which this confirmation does not use.
                        faketext.setVisibility(View.GONE);
                        final Spinner report = dialogView.findViewById(R.id.report_spinner);
                        report.setVisibility(View.GONE);

                        final ArrayList<CommandIcon> commands = UserSession.getInstance(ExitActivity.this).store.commands;

                        // The dialog title is the name of the first command in the store whose
                        // code matches the one that will be sent; if none matches, the title stays
                        // empty and shows as two quote marks.
                        String titleString = "";
                        if (item.state == 0) {
                            for (final CommandIcon command : commands) {
                                if (command.command == 43) {
                                    titleString = command.name;
                                    break;
                                }
                            }
                        } else {
                            for (final CommandIcon command : commands) {
                                if (command.command == 44) {
                                    titleString = command.name;
                                    break;
                                }
                            }
                        }

                        title.setText("\"" + titleString + "\"");

                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (item.state == 0) {
                                    // The output goes out as item.id + 1, so a zero-based id of 0
                                    // is sent as output number 1; a return of 0 opens no progress
                                    // dialog.
                                    int dialogData = Utils.sendCommand(index, ExitActivity.this,
                                            43, session.store.name,
                                            session.store.outputGroup.id, item.id + 1, "", null);
                                    if (dialogData != 0) {
                                        showCommandProgress(dialogData);
                                    }
                                } else {
                                    int dialogData = Utils.sendCommand(index, ExitActivity.this,
                                            44, session.store.name,
                                            session.store.outputGroup.id, item.id + 1, "", null);
                                    if (dialogData != 0) {
                                        showCommandProgress(dialogData);
                                    }
                                }

                                // The dialog closes after the send, whatever Utils.sendCommand
                                // returned.
                                outputConfirmDialog.dismiss();
                            }
                        });

                        outputConfirmDialog.show();

                    } else {

                        // Same commands and arguments as the dialog path, sent without asking.
                        if (item.state == 0) {
                            int dialogData = Utils.sendCommand(index, ExitActivity.this, 43,
                                    session.store.name, session.store.outputGroup.id,
                                    item.id + 1, "", null);
                            if (dialogData != 0) {
                                showCommandProgress(dialogData);
                            }
                        } else {
                            int dialogData = Utils.sendCommand(index, ExitActivity.this, 44,
                                    session.store.name, session.store.outputGroup.id,
                                    item.id + 1, "", null);
                            if (dialogData != 0) {
                                showCommandProgress(dialogData);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onSessionUpdated(UserSession session) {
        // Each session update reloads the outputs, including the first call from onCreate.
        loadOutputs(session);
    }

    /**
     * Requests panel state for index and fills the list in the callback; without network, or
     * without a connection for index, it shows noDataView and a message instead. The icon chosen
     * at the end of this method is set synchronously, before the callback runs.
     */
    private void loadOutputs(final UserSession session) {

        progressBar.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);

        getConnectionIcon().setEnabled(false);

        if (Utils.isNetworkAvailable(ExitActivity.this)) {

            if (session.isConnected(index)) {

                // Cancel last operation timer first
                session.cancelTimer(index);
                // Start short timer
                session.startShortTimer(index);

                // The short timer started just before this call runs while the request is pending;
                // both callback paths cancel it first.
                UserSession.getInstance(this).getPanelState(index, session.store.name,
                        session.store.outputGroup.id,
                        new OperationCallback() {
                            @Override
                            public void onSuccess(final DeviceState state) {

                                // View changes are posted with runOnUiThread, so they run on the
                                // UI thread whichever thread calls back.
                                session.cancelTimer(index);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show connect icon
                                        showConnectIcon(index);
                                        getConnectionIcon().setEnabled(true);

                                        // The returned state replaces the session's store, so
                                        // later taps and commands use its name, group id and
                                        // outputs.
                                        UserSession.getInstance(ExitActivity.this).store = state;

                                        noDataView.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);

                                        // A null state, or one without an output group, leaves the
                                        // progress bar hidden and the list as it was.
                                        if (state == null || state.outputGroup == null) {
                                            return;
                                        }

                                        List<OutputEntry> unfilteredOutputs = null;
                                        final List<OutputEntry> outputs = session.store.outputs;
                                        if (outputs != null && outputs.size() > 0) {
                                            // subList(0, size) is a view over the whole stored
                                            // list, so the removeAll below also removes the
                                            // filtered entries from session.store.outputs.
                                            unfilteredOutputs = outputs.subList(0, outputs.size());
                                        }

                                        // from and to are one-based output numbers from the
                                        // preferences, compared with id + 1 below.
                                        final int from = session.getPreferences().getOutputStart();
                                        final int to = session.getPreferences().getOutputEnd();

                                        // An absent or empty output list shows the no_output text
                                        // instead of the list.
                                        if (unfilteredOutputs == null || unfilteredOutputs.size() <= 0) {
                                            noDataView.setText(R.string.no_output);
                                            noDataView.setVisibility(View.VISIBLE);
                                            listView.setVisibility(View.GONE);
                                            return;
                                        }

                                        progressBar.setVisibility(View.GONE);
                                        listView.setVisibility(View.VISIBLE);
                                        noDataView.setVisibility(View.GONE);

                                        // The adapter gets the list before filtering and is
                                        // notified again after removeAll.
                                        adapter.setItems(unfilteredOutputs);
                                        listView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();

                                        // Output numbers outside from..to are collected first and
                                        // removed in one call; with from 1 and to 4, ids 0 to 3
                                        // stay and id 4, numbered 5, is removed.
                                        final List<OutputEntry> outOfRange = new ArrayList<>();
                                        for (final OutputEntry item : unfilteredOutputs) {
                                            int number = item.id + 1;
                                            if (number < from || number > to) {
                                                outOfRange.add(item);
                                            }
                                        }
                                        unfilteredOutputs.removeAll(outOfRange);
                                        adapter.notifyDataSetChanged();

                                        // Show error if any output has a state other than 0 or 1
                                        for (final OutputEntry it : unfilteredOutputs) {
                                            // Only the first output in another state triggers the
                                            // message and command 56, sent with output 0; the
                                            // break limits this to one per load.
                                            if (it.state != 0 && it.state != 1) {
                                                Utils.showMessageById(ExitActivity.this, R.string.control_not_possible);

                                                int dialogData = Utils.sendCommand(index, ExitActivity.this,
                                                        56, session.store.name,
                                                        session.store.outputGroup.id, 0, "", null);
                                                if (dialogData != 0) {
                                                    showCommandProgress(dialogData);
                                                }
                                                break;
                                            }
                                        }

                                        // No data to show
                                        if (unfilteredOutputs.isEmpty()) {
                                            noDataView.setText(R.string.no_output);
                                            noDataView.setVisibility(View.VISIBLE);
                                            listView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(String code, final String message) {
                                Log.e("*** ExitActivity", "Get state error: " + code + " " + message);

                                // On error the list is left as it was and the message is shown
                                // after the object_error text.
                                session.cancelTimer(index);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showConnectIcon(index);
                                        getConnectionIcon().setEnabled(true);

                                        Utils.showMessage(ExitActivity.this,
                                                getResources().getString(R.string.object_error) + ": " + message);

                                        noDataView.setVisibility(View.VISIBLE);
                                        noDataView.setText(R.string.no_data);

                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });

            } else {
                // With no connection for index, no request is made and no timer is started.
                getConnectionIcon().setEnabled(true);

                noDataView.setVisibility(View.VISIBLE);
                noDataView.setText(R.string.no_data);
                // INVISIBLE keeps the progress bar's space in the layout, while the other paths
                // use GONE.
                progressBar.setVisibility(View.INVISIBLE);

                Utils.showMessageById(this, R.string.no_connection);
            }
        } else {
            getConnectionIcon().setEnabled(true);

            noDataView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            Utils.showMessageById(this, R.string.network_not_available);
        }

        // Runs before any callback returns, so it reflects the connection state when the request
        // starts.
        if (UserSession.getInstance(this).isConnected(index)) {
            showConnectIcon(index);
        } else {
            showDisconnectIcon(index);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final UserSession session = UserSession.getInstance(this);

        // Stops the timer for index that loadOutputs may have started, then closes a confirmation
        // dialog left open.
        session.cancelTimer(index);

        if (outputConfirmDialog != null && outputConfirmDialog.isShowing()) {
            outputConfirmDialog.dismiss();
        }
    }

    /*
     * Command confirmation dialog.
     */

    private Dialog outputConfirmDialog;

    /**
     * Builds a new confirmation dialog into outputConfirmDialog without showing it; onItemClick
     * fills its texts and button and calls show.
     */
    private void createConfirmDialog() {
        outputConfirmDialog = new Dialog(this);

        // requestFeature has to run before setContentView, since Android rejects feature requests
        // once content has been added to the window.
        outputConfirmDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        outputConfirmDialog.setCanceledOnTouchOutside(true);

        outputConfirmDialog.setContentView(buildConfirmView());

        outputConfirmDialog.setCancelable(true);
        // The window wraps its content and is centred, with the activity dimmed to 0.7 behind it
        // and a transparent window background so that only the inflated layout is drawn.
        outputConfirmDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        outputConfirmDialog.getWindow().setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = outputConfirmDialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;

        outputConfirmDialog.getWindow().setAttributes(lp);
        outputConfirmDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        outputConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Inflates command_conf_dialog with no parent; cancelButton and cancelButton1 both only close
     * the dialog, and the report spinner is hidden.
     */
    private View buildConfirmView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.command_conf_dialog, null);

        Button btnClose = popupView.findViewById(R.id.cancelButton);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler reads the outputConfirmDialog field when clicked, so it closes
                // whichever dialog the field holds at that time.
                if (outputConfirmDialog != null && outputConfirmDialog.isShowing()) {
                    outputConfirmDialog.dismiss();
                }
            }
        });

        Button cancelButton = popupView.findViewById(R.id.cancelButton1);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outputConfirmDialog != null && outputConfirmDialog.isShowing()) {
                    outputConfirmDialog.dismiss();
                }
            }
        });

        final Spinner report = popupView.findViewById(R.id.report_spinner);
        report.setVisibility(View.GONE);

        return popupView;
    }

    /*
     * Command progress dialog.
     */

    private Dialog commandDialog;

    /**
     * Only rebuilds commandDialog and does not show it; the dialogData argument
     * is not used here and showCommandProgress sets the tag.
     */
    private void createCommandDialog(int dialogData) {

        // A showing dialog is closed before the field is replaced.
        if (commandDialog != null && commandDialog.isShowing()) {
            commandDialog.dismiss();
        }

        commandDialog = new Dialog(this);

        // Same window setup as createConfirmDialog: feature requested before content, wrap-content
        // size, centred, dimmed, transparent background.
        commandDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        commandDialog.setCanceledOnTouchOutside(true);

        commandDialog.setContentView(buildCommandView());

        commandDialog.setCancelable(true);
        commandDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        commandDialog.getWindow().setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = commandDialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;

        commandDialog.getWindow().setAttributes(lp);
        commandDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        commandDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Reuses the confirmation layout; showCommandProgress later hides the parts a progress dialog
     * does not use.
     */
    private View buildCommandView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.command_conf_dialog, null);

        Button btnClose = popupView.findViewById(R.id.cancelButton);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the commandDialog field at click time, so it closes the dialog the field
                // currently holds.
                if (commandDialog != null && commandDialog.isShowing()) {
                    commandDialog.dismiss();
                }
            }
        });

        Button cancelButton = popupView.findViewById(R.id.cancelButton1);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commandDialog != null && commandDialog.isShowing()) {
                    commandDialog.dismiss();
                }
            }
        });

        final Spinner report = popupView.findViewById(R.id.report_spinner);
        report.setVisibility(View.GONE);

        return popupView;
    }

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so dialog
     * broadcasts are handled only while the activity is resumed.
     */
    CommandDialogReceiver receiver;

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("CommandReceiver.action_command_dialog");

        registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; the exception is logged and onPause carries on.
            unregisterReceiver(receiver);
        } catch (Exception ex) {
            Log.d("*** ExitActivity", "Failed to unregister: " + ex.getMessage());
        }
    }

    /**
     * Closes the progress dialog when a broadcast's dialog data equals the tag that
     * showCommandProgress set.
     */
    class CommandDialogReceiver extends BroadcastReceiver {
        private CommandDialogReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "CommandReceiver.action_command_dialog".equals(intent.getAction())) {
                // Get dialog data
                int dialogData = intent.getIntExtra("CommandReceiver.extra_dialog_data", 0);
                // A missing extra reads as 0, the same value for which the senders open no dialog,
                // so it is ignored.
                if (dialogData != 0) {
                    if (commandDialog != null && commandDialog.isShowing()) {
                        final View view = commandDialog.getWindow().getDecorView();
                        if (view != null) {
                            // showCommandProgress(17) tags the decor view with 17; a broadcast
                            // carrying 17 closes the dialog, while one carrying 18 leaves it open.
                            Integer dlgData = (Integer) view.getTag();
                            if (dlgData == dialogData) {
                                commandDialog.dismiss();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces any command dialog with a new one that shows the in-progress text, a progress bar
     * and one button that closes it, and tags it with dialogData for CommandDialogReceiver.
     */
    private void showCommandProgress(int dialogData) {

        if (commandDialog != null && commandDialog.isShowing()) {
            commandDialog.dismiss();
        }

        createCommandDialog(dialogData);

        commandDialog.setCancelable(true);
        commandDialog.setCanceledOnTouchOutside(true);

        // Set dialog data
        final View view = commandDialog.getWindow().getDecorView();
        // createCommandDialog has just replaced commandDialog, so the tag lands on the decor view
        // of the dialog about to be shown.
        view.setTag(dialogData);

        // The title, close button, fake text, report spinner and command text are hidden, leaving
        // the text, the progress bar and the confirm button in use.
        final TextView title = view.findViewById(R.id.title);
        title.setVisibility(View.GONE);

        final TextView command = view.findViewById(R.id.command);
        final TextView text = view.findViewById(R.id.text);
        final Button confirmButton = view.findViewById(R.id.confirmButton);
        final Button cancelButton = view.findViewById(R.id.cancelButton);

        cancelButton.setVisibility(View.GONE);

        final View layoutBtn = view.findViewById(R.id.button_layout);

        final TextView faketext = view.findViewById(R.id.faketext);
        faketext.setVisibility(View.GONE);
        final Spinner report = view.findViewById(R.id.report_spinner);
        report.setVisibility(View.GONE);
        command.setVisibility(View.GONE);
        text.setText(R.string.сommand_in_progress);

        // The confirm button wraps its label and the button row is centred horizontally;
        // Utils.dpToPx converts the 24 dp side and 8 dp top and bottom padding to pixels.
        confirmButton.setText(R.string.eng_yes);
        LinearLayout.LayoutParams confirmParams = (LinearLayout.LayoutParams) confirmButton.getLayoutParams();
        confirmParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        confirmParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        confirmButton.setLayoutParams(confirmParams);

        LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) layoutBtn.getLayoutParams();
        buttonLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        buttonLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        confirmButton.setPadding(Utils.dpToPx(this, 24),
                Utils.dpToPx(this, 8),
                Utils.dpToPx(this, 24),
                Utils.dpToPx(this, 8));
        // buttonLayoutParams was changed above, but it only takes effect once it is set back on the button
        // layout here.
        layoutBtn.setLayoutParams(buttonLayoutParams);

        // Here the confirm button only closes the dialog and sends nothing.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandDialog.dismiss();
            }
        });

        final ProgressBar progress = view.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        commandDialog.show();
    }
}

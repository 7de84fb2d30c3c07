/*
 * Shows one controlled object's group state and a column of command buttons built from the panel
 * data that the session returns, and sends each command through Utils.sendCommand once it is
 * confirmed. Loading starts in onCreate and again on each tap of the connection icon, through
 * onSessionUpdated, whose success callback rebuilds the layout and wires every button. A nonzero
 * code from sendCommand opens a progress dialog tagged with that code, and a command broadcast
 * carrying the same code later dismisses it. The long-press panic button also arms a 20-second
 * timeout, which an event broadcast of type 0x80 cancels with a success dialog. Both receivers are
 * registered in onResume and unregistered in onPause.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.FingerPrintUtil;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ButtonBackgrounds;
import unnamed.FingerprintAuthenticator;
import unnamed.CommandIcon;
import unnamed.DeviceState;
import unnamed.OutputEntry;
import unnamed.OperationCallback;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

/**
 * The fields hold three dialogs, a shared main-thread Handler with its pending runnables, and the
 * object index read from the launching intent. View callbacks, posted runnables and both inner
 * receivers all read and write these fields, and all of them run on the main thread.
 */
public class CommandControlActivityCustom extends BaseActivity {

    /**
     * Closes the command progress dialog when a broadcast carries the same nonzero code that
     * showCommandInProgress stored as the dialog's decor-view tag.
     */
    class CommandDialogReceiver extends BroadcastReceiver {

        /**
         * Created once in onCreate, then registered in onResume and unregistered in onPause.
         */
        private CommandDialogReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any other action is ignored, so a wider filter would not change what this receiver
            // does.
            if (intent != null && "CommandReceiver.action_command_dialog".equals(intent.getAction())) {

                // The default 0 also stands for "no progress dialog" (showCommandInProgress is
                // only called for nonzero codes), so a missing extra never matches a dialog.
                int dialogData = intent.getIntExtra("CommandReceiver.extra_dialog_data", 0);
                if (dialogData != 0 && commandProgressDialog != null && commandProgressDialog.isShowing()) {
                    View dialogView = commandProgressDialog.getWindow().getDecorView();
                    // The tag is the Integer set in showCommandInProgress. Only a broadcast for
                    // the code of the dialog now showing closes it: a dialog tagged 7 ignores a
                    // broadcast carrying 5.
                    if (dialogView != null && (Integer) dialogView.getTag() == dialogData) {
                        commandProgressDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Parses event batches pushed for this activity's object and treats any event of type 0x80 as
     * confirmation that the panic command went through.
     */
    class NewEventReceiver extends BroadcastReceiver {

        private NewEventReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {

            // The context must be a BaseActivity; a broadcast delivered with any other context is
            // dropped.
            if (intent != null && "EventReceiver.action_new_event".equals(intent.getAction())
                    && context != null && context instanceof BaseActivity) {

                BaseActivity base = (BaseActivity) context;
                // Events for other objects are skipped. Here the extra defaults to 0, while
                // onCreate uses -1 as the default for objectIndex.
                int i = intent.getIntExtra("ConnectivityService.extra_index", 0);
                if (i == objectIndex) {
                    if (intent.hasExtra("EventReceiver.extra_event")) {
                        String jsonString = intent.getStringExtra("EventReceiver.extra_event");
                        try {
                            // Expected shape: an object holding an "evn" array whose items carry
                            // pnl, gr, zn, msg, dt, tEvt and mEvt. A missing key or a wrong type
                            // throws and ends parsing.
                            JSONObject j = new JSONObject(jsonString);
                            JSONArray event = j.getJSONArray("evn");
                            if (event != null && event.length() > 0) {
                                // Each array item becomes an Event, but only its type is acted on;
                                // the Event is not kept or passed anywhere.
                                for (int k = 0; k < event.length(); k++) {
                                    JSONObject ev = event.getJSONObject(k);
                                    Event eventItem = new Event();
                                    eventItem.pannel = ev.getString("pnl");
                                    eventItem.group = ev.getInt("gr");
                                    eventItem.zone = ev.getInt("zn");
                                    eventItem.message = ev.getString("msg");
                                    eventItem.date = ev.getString("dt");
                                    eventItem.type = ev.getInt("tEvt");
                                    eventItem.msgType = ev.getString("mEvt");
                                    // An event of this type confirms the panic command
                                    if (eventItem.type == 0x80) {
                                        // The waiting dialog is closed first so it does not remain
                                        // behind the result dialog.
                                        if (commandProgressDialog != null && commandProgressDialog.isShowing()) {
                                            commandProgressDialog.dismiss();
                                        }
                                        // Removing the pending timeout stops the failure dialog
                                        // from also appearing when the 20-second timer would later
                                        // fire. Clearing the field leaves nothing stale for
                                        // showPanicSentNotification to remove next time.
                                        if (panicTimeoutRunnable != null) {
                                            handler.removeCallbacks(panicTimeoutRunnable);
                                            panicTimeoutRunnable = null;
                                        }
                                        showPanicSuccessDialog();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse error drops the rest of the batch. Events earlier in the
                            // array have already been handled by then.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Log tag for every message this activity writes.
     */
    private static final String TAG = "*** CmndCtrlAct";

    private RelativeLayout mainLayout;
    /**
     * Waiting dialog shown while a sent command awaits its reply. createProgressDialog dismisses
     * the previous one before building a new one, so at most one is showing at a time.
     */
    private Dialog commandProgressDialog;
    /**
     * Confirmation dialog for a tapped command button; createCommandDialog rebuilds it on every
     * tap.
     */
    private Dialog commandDialog;
    /**
     * Result dialog for a panic command, showing either success or failure.
     */
    private Dialog panicDialog;
    /**
     * Created in onCreate on the main thread; it runs the panic timeout so that the timeout can be
     * removed by reference later.
     */
    private Handler handler;
    /**
     * The pending 20-second panic timeout, or null when none is armed. showPanicSentNotification
     * sets it; it is cleared when it runs or when a confirming event arrives.
     */
    private Runnable panicTimeoutRunnable;
    /**
     * Hides the status notice one second after a panic notification is shown.
     */
    private Runnable hideNotificationRunnable;
    /**
     * Runnable posted on the panic button at ACTION_DOWN. It sets this field to null when it runs,
     * which tells the touch handler that the command has already been sent.
     */
    private Runnable longPressRunnable;
    private boolean longPressDone;
    /**
     * Counts rejected fingerprint attempts; reset to 0 each time the confirm button is pressed.
     */
    private int fingerprintFailures;
    /**
     * Cancellation handle for the current fingerprint scan. The command dialog's dismiss listener
     * cancels it.
     */
    private CancellationSignal fingerprintSignal;
    private ProgressBar progressBar;
    private TextView noDataView;
    private TextView objectStateView;
    private ScrollView scrollView;
    /**
     * Index of the controlled object, taken from the launching intent. It selects the connection,
     * the timers and the broadcasts that belong to this screen.
     */
    private int objectIndex;
    /**
     * Set to true when either panel-state callback arrives, and reset to false before each new
     * request.
     */
    private boolean responseReceived;

    CommandDialogReceiver commandDialogReceiver;
    NewEventReceiver newEventReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.command_control_activity_custom);

        Intent intent = getIntent();
        // -1 when the launching intent has no index extra.
        objectIndex = intent.getIntExtra("ConnectivityService.extra_index", -1);

        commandDialogReceiver = new CommandDialogReceiver();
        newEventReceiver = new NewEventReceiver();
        handler = new Handler();

        progressBar = (ProgressBar) findViewById(R.id.progress1);
        noDataView = (TextView) findViewById(R.id.noData);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        objectStateView = (TextView) findViewById(R.id.objectState);
        // The state label stays hidden and has no icon until panel state arrives.
        objectStateView.setVisibility(View.INVISIBLE);
        objectStateView.setCompoundDrawables(null, null, null, null);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The singleton session supplies the stored object data used for the header and for every
        // command sent later.
        final UserSession session = UserSession.getInstance(this);

        responseReceived = false;

        final TextView objectTitle = (TextView) findViewById(R.id.objectTitle);
        final TextView objectName = (TextView) findViewById(R.id.objectName);
        final TextView objectAddress = (TextView) findViewById(R.id.objectAddress);

        // The title puts the object name and the group id on two lines. It is left as in the
        // layout when the name is null.
        if (session.store.name != null) {
            objectTitle.setText(getResources().getString(R.string.object_title) + " " + session.store.name + "\n" +
                                getResources().getString(R.string.group_main_title) + " " + session.store.outputGroup.id);
        }

        String groupName = session.store.outputGroup.name;
        if (groupName != null) {
            // Every occurrence of the substring "&quo" in the group name is replaced by a double
            // quote character before display.
            objectName.setText(groupName.replace("&quo", "\""));
        }
        objectAddress.setText(session.store.outputGroup.status);

        // Loading state: the spinner is shown, the placeholder and content are hidden, and the
        // connection icon is disabled so no second request can start before this one ends.
        progressBar.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        getConnectionIcon().setEnabled(false);

        // Fetches panel state right away; the connection-icon click below repeats the same call.
        onSessionUpdated(session);

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        // Tapping the icon restores the loading state and reloads. The icon is re-enabled only on
        // the end paths of onSessionUpdated.
        getConnectionIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressBar.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                getConnectionIcon().setEnabled(false);

                onSessionUpdated(session);
            }
        });

        // Sets the connection icon from the session's current state without waiting for the
        // request.
        if (UserSession.getInstance(this).isConnected(objectIndex)) {
            showConnectIcon(objectIndex);
        } else {
            showDisconnectIcon(objectIndex);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Every dialog still showing is dismissed here so that none outlives the activity's
        // window.
        if (commandDialog != null && commandDialog.isShowing()) {
            commandDialog.dismiss();
        }

        if (commandProgressDialog != null && commandProgressDialog.isShowing()) {
            commandProgressDialog.dismiss();
        }

        if (panicDialog != null && panicDialog.isShowing()) {
            panicDialog.dismiss();
        }

        // Stops the per-object timer that onSessionUpdated restarts before each request, in case
        // no reply arrived.
        UserSession.getInstance(this).cancelTimer(objectIndex);
    }

    /**
     * Builds a fresh confirmation dialog, dismissing any that is still showing. The caller fills
     * in its texts and confirm listener after this returns and before calling show().
     */
    private void createCommandDialog() {

        if (commandDialog != null && commandDialog.isShowing()) {
            commandDialog.dismiss();
        }

        commandDialog = new Dialog(this);
        // requestFeature must run before setContentView, which is why it comes first.
        commandDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        commandDialog.setCanceledOnTouchOutside(true);
        commandDialog.setContentView(createCommandDialogView());
        commandDialog.setCancelable(true);
        // A fingerprint scan started from this dialog ends with it.
        commandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (fingerprintSignal != null) {
                    fingerprintSignal.cancel();
                }
            }
        });
        // Wrap-content size and centring are applied to the window after the content view is set.
        commandDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        commandDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        WindowManager.LayoutParams lp = commandDialog.getWindow().getAttributes();
        // Dims the screen behind by 70 percent. FLAG_DIM_BEHIND turns the dimming on, and the
        // transparent window background lets the layout's own background show.
        lp.dimAmount = 0.7f;
        commandDialog.getWindow().setAttributes(lp);
        commandDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        commandDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Inflates the command_conf_dialog layout shared by the confirmation and progress dialogs.
     * Both cancel buttons close commandDialog, and the spinner starts hidden until a command that
     * needs a choice shows it.
     */
    private View createCommandDialogView() {

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.command_conf_dialog, null);

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (commandDialog != null && commandDialog.isShowing()) {
                    commandDialog.dismiss();
                }
            }
        });

        Button cancelButton1 = (Button) view.findViewById(R.id.cancelButton1);
        cancelButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commandDialog != null && commandDialog.isShowing()) {
                    commandDialog.dismiss();
                }
            }
        });

        Spinner reportSpinner = (Spinner) view.findViewById(R.id.report_spinner);
        reportSpinner.setVisibility(View.GONE);

        return view;
    }

    /**
     * Same window setup as createCommandDialog, but for commandProgressDialog. The caller,
     * showCommandInProgress, tags the dialog with the result code afterwards and shows it.
     */
    private void createProgressDialog(int result) {
        if (commandProgressDialog != null && commandProgressDialog.isShowing())
            commandProgressDialog.dismiss();

        commandProgressDialog = new Dialog(this);
        commandProgressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        commandProgressDialog.setCanceledOnTouchOutside(true);
        commandProgressDialog.setContentView(createProgressDialogView());
        commandProgressDialog.setCancelable(true);
        commandProgressDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        commandProgressDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        WindowManager.LayoutParams lp = commandProgressDialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        commandProgressDialog.getWindow().setAttributes(lp);
        commandProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        commandProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Uses the same layout as the command dialog, with both cancel buttons bound to the progress
     * dialog. showCommandInProgress later hides the parts that do not fit a waiting state.
     */
    private View createProgressDialogView() {

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.command_conf_dialog, null);

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commandProgressDialog != null && commandProgressDialog.isShowing()) {
                    commandProgressDialog.dismiss();
                }
            }
        });

        Button cancelButton1 = (Button) view.findViewById(R.id.cancelButton1);
        cancelButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commandProgressDialog != null && commandProgressDialog.isShowing()) {
                    commandProgressDialog.dismiss();
                }
            }
        });

        Spinner reportSpinner = (Spinner) view.findViewById(R.id.report_spinner);
        reportSpinner.setVisibility(View.GONE);

        return view;
    }

    /**
     * Shown as soon as the panic button is pressed, telling the user to keep holding. It stays
     * visible until a sent or not-sent notice replaces it.
     */
    public void showHoldPanicHint() {

        TextView notification = (TextView) findViewById(R.id.notificationText);
        notification.setText(R.string.hold_panic);
        notification.setTextColor(getResources().getColor(R.color.yellow));
        notification.setVisibility(View.VISIBLE);
    }

    /**
     * Called from the long-press runnable right after the panic command is sent. It shows a green
     * notice for one second and arms the reply timeout for the progress dialog opened just before.
     */
    public void showPanicSentNotification() {

        final TextView notification = (TextView) findViewById(R.id.notificationText);
        notification.setText(R.string.panic_sent);
        notification.setTextColor(getResources().getColor(R.color.green));
        notification.setVisibility(View.VISIBLE);

        hideNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                notification.setVisibility(View.GONE);
            }
        };
        // The hide step is posted on a separate Handler, so removing callbacks from the shared
        // handler does not withdraw it.
        Handler h = new Handler();
        h.postDelayed(hideNotificationRunnable, 1000);

        // At most one timeout is pending: any earlier one is removed before the new one is
        // created.
        if (panicTimeoutRunnable != null) {
            handler.removeCallbacks(panicTimeoutRunnable);
        }
        // After 20 s, if the progress dialog is still showing (no matching command broadcast and
        // no 0x80 event), it is closed and the failure dialog appears. If the dialog is already
        // gone, only the field is cleared.
        panicTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (commandProgressDialog != null && commandProgressDialog.isShowing()) {
                    commandProgressDialog.dismiss();
                    showPanicFailDialog();
                }
                panicTimeoutRunnable = null;
            }
        };
        handler.postDelayed(panicTimeoutRunnable, 20000);
    }

    /**
     * Success view; its confirm button closes panicDialog.
     */
    private View createPanicSuccessView() {

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.panic_success_dialog, null);

        Button confirmButton = (Button) view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panicDialog != null && panicDialog.isShowing()) {
                    panicDialog.dismiss();
                }
            }
        });

        return view;
    }

    /**
     * Failure view. Its title is set to the SOS label, and its confirm button closes panicDialog.
     */
    private View createPanicFailView() {

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.panic_fail_dialog, null);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.label_sos);

        Button confirmButton = (Button) view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panicDialog != null && panicDialog.isShowing()) {
                    panicDialog.dismiss();
                }
            }
        });

        return view;
    }

    /**
     * A new dialog is built on each call and shown at once. A touch outside does not close it, but
     * the back key does, because it stays cancelable.
     */
    public void showPanicResultDialog(boolean success) {

        panicDialog = new Dialog(this);
        panicDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        panicDialog.setCanceledOnTouchOutside(false);
        if (success) {
            panicDialog.setContentView(createPanicSuccessView());
        } else {
            panicDialog.setContentView(createPanicFailView());
        }
        panicDialog.setCancelable(true);
        panicDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        panicDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        panicDialog.show();
    }

    /**
     * Both result wrappers close a showing progress dialog first, so the result dialog replaces
     * it.
     */
    public void showPanicSuccessDialog() {

        if (commandProgressDialog != null && commandProgressDialog.isShowing())
            commandProgressDialog.dismiss();

        showPanicResultDialog(true);
    }

    public void showPanicFailDialog() {

        if (commandProgressDialog != null && commandProgressDialog.isShowing())
            commandProgressDialog.dismiss();

        showPanicResultDialog(false);
    }

    /**
     * Red notice for a press that is released, cancelled or dragged away before 2 s. It hides
     * after one second like the sent notice, but it arms no timeout.
     */
    public void showPanicNotSentNotification() {

        final TextView notification = (TextView) findViewById(R.id.notificationText);
        notification.setText(R.string.panic_not_sent);
        notification.setTextColor(getResources().getColor(R.color.red));
        notification.setVisibility(View.VISIBLE);

        hideNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                notification.setVisibility(View.GONE);
            }
        };
        Handler h = new Handler();
        h.postDelayed(hideNotificationRunnable, 1000);
    }

    /**
     * Reloads panel state for objectIndex and rebuilds the command buttons. The connection icon
     * stays disabled for the whole request and is re-enabled on every end path: no network, not
     * connected, success or error.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onSessionUpdated(final UserSession session) {

        getConnectionIcon().setEnabled(false);
        responseReceived = false;

        if (Utils.isNetworkAvailable(this)) {

            // When the object is not connected, no request is made; the placeholder appears with a
            // no-connection message.
            if (!session.isConnected(objectIndex)) {

                getConnectionIcon().setEnabled(true);
                progressBar.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                Utils.showMessageById(this, R.string.no_connection);
                return;
            }
            // The per-object timer is restarted as a short one for this request. Either callback
            // cancels it.
            session.cancelTimer(objectIndex);
            session.startShortTimer(objectIndex);

            // The request uses the stored object name and group id. Each callback does its view
            // work inside runOnUiThread, so views are changed on the UI thread whichever thread
            // delivers the reply.
            UserSession.getInstance(this).getPanelState(objectIndex, session.store.name, session.store.outputGroup.id, new OperationCallback() {

                @Override
                public void onSuccess(final DeviceState panelInfo) {
                    session.cancelTimer(objectIndex);
                    responseReceived = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showConnectIcon(objectIndex);
                            getConnectionIcon().setEnabled(true);

                            // Replaces the stored object data, so commands sent later read the
                            // name and group id from this reply.
                            session.store = panelInfo;
                            progressBar.setVisibility(View.GONE);
                            noDataView.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                            objectStateView.setVisibility(View.VISIBLE);

                            // The group state text and the icon above it follow
                            // outputGroup.enabled.
                            if (panelInfo.outputGroup.enabled) {
                                objectStateView.setText(R.string.group_state_true);
                                objectStateView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.guard_ok), null, null);
                            } else {
                                objectStateView.setText(R.string.group_state_false);
                                objectStateView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.guard_cancel), null, null);
                            }

                            // Both adapters are filled once per reply and shared by every command
                            // dialog opened from the buttons built below.
                            ArrayAdapter<String> outletAdapter = new ArrayAdapter<String>(CommandControlActivityCustom.this, android.R.layout.simple_spinner_item);
                            ArrayAdapter<String> cameraAdapter = new ArrayAdapter<String>(CommandControlActivityCustom.this, android.R.layout.simple_spinner_item);

                            // 36 outlet entries are displayed from 1 but matched against output
                            // ids from 0. For example, an output with id 4 named Pump becomes the
                            // fifth entry, "<outlet> 5 - Pump". Entries with no match, or with an
                            // empty name, show only the number.
                            for (int out = 0; out < 36; out ++) {
                                String name = "";
                                if (panelInfo.outputs != null) {
                                    // The first output with a matching id wins; later entries with
                                    // the same id are ignored.
                                    for (OutputEntry panelOper : panelInfo.outputs) {
                                        if (out == panelOper.id) {
                                            name = panelOper.name;
                                            break;
                                        }
                                    }
                                }
                                if (name.equals("")) {
                                    outletAdapter.add(getResources().getString(R.string.outlet) + " " + (out + 1));
                                } else {
                                    outletAdapter.add(getResources().getString(R.string.outlet) + " " + (out + 1) + " - " + name);
                                }
                            }

                            // 16 camera entries, labelled 1 to 16.
                            for (int cam = 0; cam < 16; cam ++) {
                                cameraAdapter.add(getResources().getString(R.string.camera) + " " + (cam + 1));
                            }

                            outletAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                            cameraAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);

                            // Old rows are removed so that repeated reloads do not stack buttons.
                            mainLayout.removeAllViews();

                            if (panelInfo.commands != null && panelInfo.commands.size() > 0) {

                                // row holds the last row added, so the next row can be placed
                                // below it.
                                LinearLayout row = null;
                                CommandIcon previous = null;

                                for (int i = 0; i < panelInfo.commands.size(); i++) {

                                    // These three codes get no button. Skipping them keeps the
                                    // chain intact, because row still refers to the last row
                                    // actually added.
                                    if (panelInfo.commands.get(i).command == 57 || panelInfo.commands.get(i).command == 58 || panelInfo.commands.get(i).command == 63) continue;

                                    // createOutletRow anchors the new row below the one passed in,
                                    // using that row's id.
                                    row = (LinearLayout) createOutletRow(row, panelInfo.commands.get(i), previous);
                                    previous = panelInfo.commands.get(i);
                                    mainLayout.addView(row);

                                    int code = panelInfo.commands.get(i).command;
                                    Button bt = (Button) row.findViewWithTag("BUTTON");
                                    // Code 54 gets the long-press panic handler below. Every other
                                    // code opens the confirmation dialog on click.
                                    if (code != 54) {
                                        // The loop index is copied into a final variable for the
                                        // listeners, which read the command from
                                        // panelInfo.commands when clicked.
                                        final int j = i;

                                        bt.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                if (commandDialog != null && commandDialog.isShowing()) {
                                                    commandDialog.dismiss();
                                                }

                                                // createCommandDialog replaces any earlier dialog;
                                                // the views below are looked up in its decor view.
                                                createCommandDialog();

                                                View dialogLayout = commandDialog.getWindow().getDecorView();
                                                TextView title = (TextView) dialogLayout.findViewById(R.id.command);
                                                TextView text = (TextView) dialogLayout.findViewById(R.id.text);
                                                TextView fakeText = (TextView) dialogLayout.findViewById(R.id.faketext);
                                                Button confirm = (Button) dialogLayout.findViewById(R.id.confirmButton);

                                                fakeText.setVisibility(View.GONE);
                                                Spinner reportSpinner = (Spinner) dialogLayout.findViewById(R.id.report_spinner);

                                                reportSpinner.setVisibility(View.GONE);
                                                // Codes 43, 44 and 59 choose an outlet, and code 22
                                                // chooses a camera. For every other code the spinner
                                                // stays hidden and has no adapter.
                                                if (panelInfo.commands.get(j).command == 43 || panelInfo.commands.get(j).command == 44 || panelInfo.commands.get(j).command == 59) {
                                                    reportSpinner.setAdapter(outletAdapter);
                                                    reportSpinner.setVisibility(View.VISIBLE);
                                                } else if (panelInfo.commands.get(j).command == 22) {
                                                    reportSpinner.setAdapter(cameraAdapter);
                                                    reportSpinner.setVisibility(View.VISIBLE);
                                                }

                                                // The command name is shown inside double quotes.
                                                title.setText("\"" + panelInfo.commands.get(j).name + "\"");

                                                confirm.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Nothing happens if the dialog was dismissed in the
                                                        // meantime.
                                                        if (commandDialog != null && commandDialog.isShowing()) {

                                                            // Protection settings and passwords are read at
                                                            // confirm time, so a preference change applies to
                                                            // the next confirmation without a reload.
                                                            boolean needConfirmationHint = session.getPreferences().getBoolean("pref_protection_alarm");
                                                            boolean needTouchProtection = session.getPreferences().getBoolean("pref_protection_alarm_touch");
                                                            final String protPassword = session.getPreferences().getProtPassword();
                                                            final String forcePassword = session.getPreferences().getForcePassword();

                                                            View dialog = commandDialog.getWindow().getDecorView();
                                                            final LinearLayout normalLayout = (LinearLayout) dialog.findViewById(R.id.main_layout);
                                                            final LinearLayout fingerprintLayout = (LinearLayout) dialog.findViewById(R.id.fingerprint_layout);
                                                            final LinearLayout passwordLayout = (LinearLayout) dialog.findViewById(R.id.password_layout);
                                                            TextView alarmText = (TextView) dialog.findViewById(R.id.passwordText);
                                                            // Each confirm starts from the plain layout. The
                                                            // branches below switch to the fingerprint or
                                                            // password views when needed.
                                                            normalLayout.setVisibility(View.VISIBLE);
                                                            fingerprintLayout.setVisibility(View.GONE);
                                                            passwordLayout.setVisibility(View.GONE);

                                                            Button confirmPwdButton = (Button)dialog.findViewById(R.id.confirmButton1);
                                                            final EditText pwdField = (EditText)dialog.findViewById(R.id.new_pwd);
                                                            // The password button is wired on every confirm, but
                                                            // its layout is only made visible in the protected
                                                            // branches for codes 50 and 53.
                                                            confirmPwdButton.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    String password = pwdField.getEditableText().toString();
                                                                    // Empty input only shows a prompt. The protection
                                                                    // password is tested first, so if both passwords are
                                                                    // equal that branch wins: it sends 2 when the
                                                                    // session is ready and 0 otherwise. The force
                                                                    // password always sends 2.
                                                                    if (password != null && !password.equals("")) {
                                                                        if (password.equals(protPassword)) {
                                                                            commandDialog.dismiss();
                                                                            int ready = session.getReady() ? 2 : 0;
                                                                            int code = Utils.sendCommand(objectIndex, CommandControlActivityCustom.this, panelInfo.commands.get(j).command, session.store.name, session.store.outputGroup.id, ready, panelInfo.commands.get(j).name, null);
                                                                            // A nonzero code opens the progress dialog tagged
                                                                            // with that code; 0 leaves no dialog. The same rule
                                                                            // follows every send below.
                                                                            if (code != 0) {
                                                                                showCommandInProgress(code);
                                                                            }
                                                                        } else if (password.equals(forcePassword)) {
                                                                            commandDialog.dismiss();
                                                                            int code = Utils.sendCommand(objectIndex, CommandControlActivityCustom.this, panelInfo.commands.get(j).command, session.store.name, session.store.outputGroup.id, 2, panelInfo.commands.get(j).name, null);
                                                                            if (code != 0) {
                                                                                showCommandInProgress(code);
                                                                            }
                                                                        } else {
                                                                            Utils.showMessageById(CommandControlActivityCustom.this, R.string.pwd_wrong);
                                                                        }
                                                                    } else {
                                                                        Utils.showMessageById(CommandControlActivityCustom.this, R.string.password_prot_text);
                                                                    }
                                                                }
                                                            });

                                                            // Each confirmation starts counting rejected
                                                            // fingerprints from zero.
                                                            fingerprintFailures = 0;

                                                            // Only codes 50 and 53 go through the protection
                                                            // steps. Every other code is sent at once with the
                                                            // parameter taken from the spinner.
                                                            if (panelInfo.commands.get(j).command == 50 || panelInfo.commands.get(j).command == 53) {
                                                                // Fingerprint is used when the touch-protection
                                                                // preference is on and the hardware is reported
                                                                // available. The password layout is shown beside it
                                                                // as an alternative, with its explanatory text
                                                                // hidden.
                                                                if (needTouchProtection && FingerPrintUtil.getInstance(getApplicationContext()).isHardwareAvailable()) {
                                                                    normalLayout.setVisibility(View.GONE);
                                                                    fingerprintLayout.setVisibility(View.VISIBLE);
                                                                    passwordLayout.setVisibility(View.VISIBLE);
                                                                    alarmText.setVisibility(View.GONE);

                                                                    // Without the permission, the system prompt is
                                                                    // raised and the dialog is closed, and nothing is
                                                                    // sent. onRequestPermissionsResult only logs the
                                                                    // result, so the user must press the button again
                                                                    // after granting.
                                                                    if (ContextCompat.checkSelfPermission(CommandControlActivityCustom.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                                                                        String[] permission = new String[] {Manifest.permission.USE_FINGERPRINT};
                                                                        ActivityCompat.requestPermissions(CommandControlActivityCustom.this, permission, 0);
                                                                        commandDialog.dismiss();
                                                                        return;
                                                                    }

                                                                    // If the key store cannot be obtained, the exception
                                                                    // is printed and null is passed to createCipher.
                                                                    KeyStore keyStore = null;
                                                                    try {
                                                                        keyStore = FingerPrintUtil.getInstance(getApplicationContext()).getKeyStore();
                                                                    } catch (FingerPrintUtil.FingerprintException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    Cipher cipher = FingerPrintUtil.getInstance(getApplicationContext()).createCipher(keyStore);
                                                                    // With no cipher, no scan starts. The dialog stays
                                                                    // open, and the password field can still be used.
                                                                    if (cipher != null) {
                                                                        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

                                                                        // FingerprintAuthenticator starts the scan and
                                                                        // returns the CancellationSignal kept in
                                                                        // fingerprintSignal. The command dialog's dismiss
                                                                        // listener cancels that signal.
                                                                        FingerprintAuthenticator helper = new FingerprintAuthenticator(CommandControlActivityCustom.this);
                                                                        FingerprintManager manager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                                                                        FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
                                                                            @Override
                                                                            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                                                                                Log.e(TAG, "Auth error: " + errMsgId);
                                                                                // The cancelled error is what a scan reports when
                                                                                // the dialog is dismissed and the signal cancelled,
                                                                                // so it is logged but not shown to the user.
                                                                                if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                                                                                    Utils.showMessage(CommandControlActivityCustom.this, errString.toString());
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                                                                                Log.d(TAG, "Auth help");
                                                                                Utils.showMessage(CommandControlActivityCustom.this, helpString.toString());
                                                                            }

                                                                            @Override
                                                                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                                                                Log.d(TAG, "Auth succeeded");
                                                                                // Dismissing the dialog also cancels the scan
                                                                                // through the dismiss listener. The command is then
                                                                                // sent with 2 when the session is ready and 0
                                                                                // otherwise.
                                                                                commandDialog.dismiss();
                                                                                int ready = session.getReady() ? 2 : 0;
                                                                                int code = Utils.sendCommand(objectIndex, CommandControlActivityCustom.this, panelInfo.commands.get(j).command, session.store.name, session.store.outputGroup.id, ready, panelInfo.commands.get(j).name, null);
                                                                                if (code != 0) {
                                                                                    showCommandInProgress(code);
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onAuthenticationFailed() {
                                                                                Log.d(TAG, "Auth failed");
                                                                                // A rejected finger only bumps the counter. Per
                                                                                // FingerprintManager this is not final, so the scan
                                                                                // continues until success, an error or dismissal.
                                                                                fingerprintFailures = fingerprintFailures + 1;
                                                                            }
                                                                        };
                                                                        fingerprintSignal = helper.authenticate(manager, cryptoObject, callback);
                                                                    }
                                                                } else if ((needConfirmationHint || needTouchProtection) && (!protPassword.equals("") || !forcePassword.equals(""))) {
                                                                    normalLayout.setVisibility(View.GONE);
                                                                    passwordLayout.setVisibility(View.VISIBLE);
                                                                } else if (session.getReady()) {
                                                                    commandDialog.dismiss();
                                                                    int code = Utils.sendCommand(objectIndex, CommandControlActivityCustom.this, panelInfo.commands.get(j).command, session.store.name, session.store.outputGroup.id, 2, panelInfo.commands.get(j).name, null);
                                                                    if (code != 0) {
                                                                        showCommandInProgress(code);
                                                                    }
                                                                } else {
                                                                    commandDialog.dismiss();
                                                                    int code = Utils.sendCommand(objectIndex, CommandControlActivityCustom.this, panelInfo.commands.get(j).command, session.store.name, session.store.outputGroup.id, 0, panelInfo.commands.get(j).name, null);
                                                                    if (code != 0) {
                                                                        showCommandInProgress(code);
                                                                    }
                                                                }
                                                            } else {
                                                                commandDialog.dismiss();
                                                                // The parameter is the spinner position plus one, so
                                                                // outlet 5 (position 4) sends 5. With the spinner
                                                                // hidden and no adapter set, AdapterView reports no
                                                                // selection (-1), so the parameter becomes 0.
                                                                int code = Utils.sendCommand(objectIndex, CommandControlActivityCustom.this, panelInfo.commands.get(j).command, session.store.name, session.store.outputGroup.id, reportSpinner.getSelectedItemPosition() + 1, panelInfo.commands.get(j).name, null);
                                                                if (code != 0) {
                                                                    showCommandInProgress(code);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                                // Shown only after the title, spinner and confirm
                                                // listener are all set.
                                                commandDialog.show();
                                            }
                                        });
                                    } else {
                                        // Panic press flow: ACTION_DOWN shows the hold hint and
                                        // posts the send runnable on the button for 2 s. Lifting
                                        // or cancelling before then removes the runnable and shows
                                        // the not-sent notice, and sliding beyond the button's
                                        // bounds plus the touch slop does the same.
                                        final int j = i;

                                        // Panic button: the command is sent only after a long press
                                        bt.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                switch (event.getAction()) {

                                                    case MotionEvent.ACTION_DOWN:
                                                        // The runnable is created once and reused while it
                                                        // is still set, for example when an earlier press
                                                        // was withdrawn before it ran.
                                                        if (longPressRunnable == null) {
                                                            longPressRunnable = new Runnable() {
                                                                public void run() {
                                                                    // When it fires: vibrate, send with parameter 2,
                                                                    // open the progress dialog for a nonzero code, then
                                                                    // show the sent notice, which arms the 20-second
                                                                    // timeout for that dialog. Clearing the field last
                                                                    // means the ACTION_UP that follows finds null and
                                                                    // shows nothing.
                                                                    Utils.vibrateLongPattern(CommandControlActivityCustom.this);
                                                                    int code = Utils.sendCommand(objectIndex, CommandControlActivityCustom.this, panelInfo.commands.get(j).command, session.store.name, session.store.outputGroup.id, 2, panelInfo.commands.get(j).name, null);
                                                                    if (code != 0) {
                                                                        showCommandInProgress(code);
                                                                    }
                                                                    showPanicSentNotification();
                                                                    longPressRunnable = null;
                                                                }
                                                            };
                                                        }
                                                        longPressDone = false;
                                                        showHoldPanicHint();
                                                        // Posting on the view lets removeCallbacks on the
                                                        // same view withdraw it.
                                                        v.postDelayed(longPressRunnable, 2000);
                                                        break;
                                                    case MotionEvent.ACTION_CANCEL:
                                                        if (!longPressDone && longPressRunnable != null) {
                                                            showPanicNotSentNotification();
                                                            v.removeCallbacks(longPressRunnable);
                                                        }
                                                        break;
                                                    case MotionEvent.ACTION_UP:
                                                        if (!longPressDone && longPressRunnable != null) {
                                                            showPanicNotSentNotification();
                                                            v.removeCallbacks(longPressRunnable);
                                                        }
                                                        break;
                                                    case MotionEvent.ACTION_MOVE:
                                                        int x = (int) event.getX();
                                                        int y = (int) event.getY();
                                                        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                                                        // Example: with width 200 and slop 16, x from -16 to
                                                        // 215 keeps the press alive, while x = 216 or x =
                                                        // -17 aborts it. The same check applies to y and the
                                                        // height.
                                                        if ((x < 0 - slop)
                                                                || (x >= v.getWidth() + slop)
                                                                || (y < 0 - slop)
                                                                || (y >= v.getHeight() + slop)) {
                                                            if (longPressRunnable != null) {
                                                                showPanicNotSentNotification();
                                                                v.removeCallbacks(longPressRunnable);
                                                            }
                                                        }
                                                        break;
                                                }
                                                // Returning false lets the button handle the event
                                                // too, for example to show its pressed state.
                                                return false;
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(String command, final String error) {

                    // On error, showConnectIcon is still called and the icon is re-enabled. The
                    // error text is shown after the object_error prefix, and the placeholder
                    // replaces the content.
                    responseReceived = true;
                    session.cancelTimer(objectIndex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showConnectIcon(objectIndex);
                            getConnectionIcon().setEnabled(true);

                            Utils.showMessage(CommandControlActivityCustom.this, getResources().getString(R.string.object_error) + ": " + error);
                            progressBar.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                            scrollView.setVisibility(View.GONE);
                        }
                    });
                }
            });

        } else {
            // No network: the icon is re-enabled so the user can retry, and the placeholder
            // appears with a network message.
            getConnectionIcon().setEnabled(true);
            progressBar.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            Utils.showMessageById(this, R.string.network_not_available);
        }
    }

    /**
     * Builds one horizontal row: a weighted spacer on each side of the button. A regular button
     * has weight 3 of 5, so it spans three fifths of the row, styled by its subcommand. Code 54
     * gets a fixed-size red button, centred by the two equal spacers. prev is the row added
     * before, or null for the first row.
     */
    private View createOutletRow(View prev, CommandIcon item, CommandIcon previous) {

        LinearLayout newGroup = new LinearLayout(this);

        Button bt = new Button(this);
        // The tag lets onSessionUpdated find this button with findViewWithTag.
        bt.setTag("BUTTON");

        View leftSpace = new View(this);
        View rightSpace = new View(this);

        newGroup.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        newGroup.setPadding(Utils.dpToPx(this, 5), 0, Utils.dpToPx(this, 5), 0);
        newGroup.setOrientation(LinearLayout.HORIZONTAL);
        // Rows are stacked in the RelativeLayout by a BELOW rule on the previous row's id, with a
        // 5 dp gap. The first row is aligned to the top of the parent.
        if (prev != null) {
            ((RelativeLayout.LayoutParams) newGroup.getLayoutParams()).addRule(RelativeLayout.BELOW, prev.getId());
            ((RelativeLayout.LayoutParams) newGroup.getLayoutParams()).setMargins(0, Utils.dpToPx(this, 5), 0, 0);
        } else {
            ((RelativeLayout.LayoutParams) newGroup.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        leftSpace.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        rightSpace.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        if (item.command != 54) {
            bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.login_button_text_size));
            bt.setBackgroundResource(ButtonBackgrounds.backgroundForStyle(this, item.subcommand));
            bt.setTextColor(getResources().getColor(R.color.white));
            bt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
            bt.setText(item.name);
            bt.setGravity(Gravity.CENTER);
            bt.setTypeface(null, Typeface.BOLD);
        } else {
            bt.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.alert_button_width), getResources().getDimensionPixelSize(R.dimen.alert_button_height)));
            bt.setBackgroundResource(R.drawable.red_btn_action);
        }

        newGroup.addView(leftSpace);
        newGroup.addView(bt);
        newGroup.addView(rightSpace);
        // The id is the command code plus 10000; for example, code 12 gives 10012. The next row's
        // BELOW rule refers to this id.
        newGroup.setId(item.command + 10000);

        return newGroup;
    }

    /**
     * Results of the fingerprint permission request are only logged; no command is resent from
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "Accepted permissions " + Arrays.toString(permissions) + " with grant results " + Arrays.toString(grantResults));
    }

    /**
     * Opens the waiting dialog for a sent command. The decor view is tagged with the code so
     * CommandDialogReceiver can match it, and the shared layout is trimmed to a message, a
     * progress spinner and one centred button that closes the dialog.
     */
    private void showCommandInProgress(int result) {
        if (commandProgressDialog != null && commandProgressDialog.isShowing())
            commandProgressDialog.dismiss();

        createProgressDialog(result);
        commandProgressDialog.setCancelable(true);
        commandProgressDialog.setCanceledOnTouchOutside(true);

        View dialogLayout = commandProgressDialog.getWindow().getDecorView();
        // Stored as an Integer because CommandDialogReceiver casts the tag to Integer before
        // comparing.
        dialogLayout.setTag(Integer.valueOf(result));

        TextView title = (TextView)dialogLayout.findViewById(R.id.title);
        title.setVisibility(View.GONE);

        TextView command = (TextView)dialogLayout.findViewById(R.id.command);
        TextView text = (TextView)dialogLayout.findViewById(R.id.text);
        TextView fakeText = (TextView)dialogLayout.findViewById(R.id.faketext);
        Button confirm = (Button)dialogLayout.findViewById(R.id.confirmButton);
        Button cancelButton = (Button)dialogLayout.findViewById(R.id.cancelButton);
        // Only the confirm button remains; the cancel button and the command title are hidden for
        // the waiting state.
        cancelButton.setVisibility(View.GONE);
        View buttonLayout = dialogLayout.findViewById(R.id.button_layout);

        fakeText.setVisibility(View.GONE);
        Spinner reportSpinner = (Spinner) dialogLayout.findViewById(R.id.report_spinner);

        reportSpinner.setVisibility(View.GONE);

        command.setVisibility(View.GONE);
        text.setText(R.string.сommand_in_progress);

        confirm.setText(R.string.eng_yes);
        // The confirm button and its container shrink to wrap their content and are centred, with
        // 24 dp by 8 dp padding, leaving one compact button.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) confirm.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        confirm.setLayoutParams(params);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        confirm.setPadding(Utils.dpToPx(this, 24), Utils.dpToPx(this, 8), Utils.dpToPx(this, 24), Utils.dpToPx(this, 8));
        buttonLayout.setLayoutParams(layoutParams);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commandProgressDialog.dismiss();
            }
        });

        ProgressBar progress = (ProgressBar)dialogLayout.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        commandProgressDialog.show();
    }

    /**
     * Event lists delivered here are only logged. Panic confirmation arrives through
     * NewEventReceiver instead.
     */
    @Override
    public void onEventsUpdated(UserSession session, ArrayList<Event> alarmEvents, ArrayList<Event> warnEvents) {

        Log.d(TAG, "Events came!");
    }

    /**
     * The receivers are registered only while the activity is resumed, so broadcasts sent while it
     * is paused do not reach them.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("CommandReceiver.action_command_dialog");
        registerAppReceiver(commandDialogReceiver, commandFilter);

        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction("EventReceiver.action_new_event");
        registerAppReceiver(newEventReceiver, eventFilter);
    }

    /**
     * From TIRAMISU on, each receiver is registered as not exported, so only broadcasts from this
     * app reach it. Older versions use the plain call, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered throws an exception. Catching it here
        // keeps onPause from failing.
        try {
            unregisterReceiver(commandDialogReceiver);
        } catch (Exception e) {
            Log.d(TAG, "Failed to unregister: " + e.getMessage());
        }

        try {
            unregisterReceiver(newEventReceiver);
        } catch (Exception e) {
            Log.d(TAG, "Failed to unregister: " + e.getMessage());
        }
    }
}

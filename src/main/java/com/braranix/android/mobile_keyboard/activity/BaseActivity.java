/*
 * Acts as the shared base screen for the app. It builds common header views from a layout, starts
 * the connectivity service if it is not running, and, while resumed, registers three broadcast
 * receivers. Connectivity broadcasts are routed into header icon and badge updates, alarm dialogs,
 * and empty hook methods that subclasses can override. activeIndex, read from the launch intent,
 * limits header changes to broadcasts for this screen's own user index. State is shared through
 * the UserSession singleton (inForeground, pending selection fields, store) and through the static
 * isActive and appContext fields.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.aggregator.ConnectivityService;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.receiver.CommandReceiver;
import com.braranix.android.mobile_keyboard.receiver.EventReceiver;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.view.BackButtonView;
import com.braranix.android.mobile_keyboard.view.side_menu.SideMenuView;

import java.util.ArrayList;

import unnamed.FilterData;
import unnamed.NotificationsFragment;
import unnamed.OutputGroup;
import unnamed.ScreenUtils;
import unnamed.UiHelper;

 public class BaseActivity extends FragmentActivity {

    /**
     * Static, so it is shared by every BaseActivity instance: set true at the end of onResume and
     * false in onPause.
     */
    public static boolean isActive;
    // activity that was resumed last
    private static Context appContext;
    /**
     * User index this screen was opened for, taken from the launch intent's extra_index in
     * initLayout, and -1 when that extra is absent. hideEventLayout, showConnectIcon and
     * showDisconnectIcon ignore any other index; with activeIndex 2, a disconnected broadcast for
     * index 3 leaves the header untouched.
     */
    private int activeIndex;

    /**
     * Header views assigned in initLayout by findViewById; each stays null when the inflated
     * layout lacks its id.
     */
    protected RelativeLayout eventLayout;
    protected TextView eventText;
    protected ImageView eventButton;
    protected TextView userText;
    protected ImageView connectionIcon;
    /**
     * Looked up lazily by getBackButton rather than in initLayout.
     */
    private BackButtonView backButton;

    // related to progress dialog
    private ProgressDialog progressDialog = null;
    /**
     * createPanelDialog sizes and styles this dialog but sets no content view on it.
     */
    protected Dialog panelDialog;
    protected Dialog confirmDialog;
    protected Dialog alarmDialog;
    /**
     * Index recorded by createPanelDialog each time it builds a panel dialog.
     */
    protected int pendingIndex;

    /**
     * Nothing in this class assigns it; setEngMenuVisible and setBalanceMenuVisible do nothing
     * while it is null.
     */
    protected SideMenuView sideMenu;

    protected Dialog pcnDialog;

    /**
     * Receivers are created and registered in onResume, then unregistered and set to null in
     * onPause, so each resume registers fresh instances.
     */
    private EventReceiver eventReceiver;
    private CommandReceiver commandReceiver;
    protected IntentFilter statusFilter;
    protected ConnectivityReceiver statusReceiver;

    /**
     * Hide event indicating layout
     *
     * @param index - user id
     */
    protected void hideEventLayout(int index) {
        // Broadcasts for other user indices must not hide this screen's badge.
        if (index != activeIndex) return;
        // INVISIBLE rather than GONE keeps the badge's space in the layout, so neighbouring views
        // do not shift.
        if (getEventLayout() != null) {
            //noinspection ResourceType
            getEventLayout().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receiver for status change intents
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Only onResume creates it; as an inner class it calls the enclosing activity's methods
         * and reads activeIndex.
         */
        private ConnectivityReceiver() {
        }

        /**
         * Two if-chains run in turn: the first handles dialog, status and event actions, the
         * second handles user actions. Because every action string differs, at most one branch
         * across both chains runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) return;
            UserSession session = UserSession.getInstance(context);

            // Missing extra gives -1, which the icon and badge helpers ignore unless activeIndex
            // is also -1.
            int index = intent.getIntExtra("ConnectivityService.extra_index", -1);

            // Each of the five dialog actions maps to one alarm string; showAlarmMessage replaces
            // any alarm already on screen.
            if ("ConnectivityService.action_dialog_press_done".equals(intent.getAction())) {
                showAlarmMessage(getResources().getString(R.string.alarm_get));
            } else if ("ConnectivityService.action_dialog_restore_done".equals(intent.getAction())) {
                showAlarmMessage(getResources().getString(R.string.alarm_succ));
            } else if ("ConnectivityService.action_dialog_press_timeout".equals(intent.getAction())) {
                showAlarmMessage(getResources().getString(R.string.alarm_fail_press));
            } else if ("ConnectivityService.action_dialog_restore_timeout".equals(intent.getAction())) {
                showAlarmMessage(getResources().getString(R.string.alarm_fail_res));
            } else if ("ConnectivityService.action_dialog_server_timeout".equals(intent.getAction())) {
                showAlarmMessage(getResources().getString(R.string.alarm_fail_fatal));
            } else if ("ConnectivityService.action_show_red".equals(intent.getAction())) {
                // Marks the user disconnected and asks the screen to refresh events with null
                // lists.
                showDisconnectIcon(index);
                onEventsUpdated(session, null, null);
            } else if ("ConnectivityService.action_no_mobis".equals(intent.getAction())) {
                Log.i("*** BaseActivity", "No mobis: " + index);
                // With no pages, the method returns before any message is shown or
                // onUserUnavailable runs.
                if (session.panelPagerAdapter.getPages() == null) return;
                int localSlot = -1;
                // A missing tile leaves localSlot at -1 instead of throwing out of
                // onReceive.
                try {
                    localSlot = session.panelPagerAdapter.getPages().get(index).slot;
                } catch (Exception ignored) {
                }
                if (localSlot == -1) {
                    Utils.showMessage(BaseActivity.this, BaseActivity.this.getString(R.string.no_mobis));
                    onUserUnavailable(index);
                }
                else {
                    Utils.showMessage(BaseActivity.this, BaseActivity.this.getString(R.string.no_mobis));
                    onUserUnavailable(index);
                }
            } else if ("ConnectivityService.action_no_inet".equals(intent.getAction())) {
                Log.i("*** BaseActivity", "No inet: " + index);
                // The no_inet message is shown before the pages check, so it appears even when
                // pages are null.
                Utils.showMessageById(BaseActivity.this, R.string.no_inet);
                if (session.panelPagerAdapter.getPages() == null) return;
                int localSlot = -1;
                try {
                    localSlot = session.panelPagerAdapter.getPages().get(index).slot;
                } catch (Exception ignored) {
                }
                if (localSlot == -1) {
                    Utils.showMessage(BaseActivity.this, BaseActivity.this.getString(R.string.no_inet));
                    onUserUnavailable(index);
                }
                else {
                    Utils.showMessage(BaseActivity.this, BaseActivity.this.getString(R.string.no_inet));
                    onUserUnavailable(index);
                }
            } else if ("ConnectivityService.action_refresh_main".equals(intent.getAction())) {
                // The lists start empty, so onEventsUpdated receives empty lists, not null, when
                // an extra is absent; the other callers pass null, so overrides must handle both.
                ArrayList<Event> yellowEventList = new ArrayList<Event>();
                ArrayList<Event> blinkEventList = new ArrayList<Event>();
                if (intent.hasExtra("ConnectivityService.extra_blink")){
                    blinkEventList  = (ArrayList<Event>) intent.getSerializableExtra("ConnectivityService.extra_blink");
                }
                if (intent.hasExtra("ConnectivityService.extra_yellow_blink")){
                    yellowEventList  = (ArrayList<Event>) intent.getSerializableExtra("ConnectivityService.extra_yellow_blink");
                }
                onEventsUpdated(session, blinkEventList,yellowEventList);
            } else if ("ConnectivityService.action_connected".equals(intent.getAction())) {
                Log.i("*** BaseActivity", "Connected: " + index);
            } else if ("ConnectivityService.action_disconnected".equals(intent.getAction())) {
                Log.i("*** BaseActivity", "Disconnected: " + index);
                // A disconnect updates the icon, hides the badge and refreshes events, all
                // filtered by index where the helpers apply.
                showDisconnectIcon(index);
                hideEventLayout(index);
                onEventsUpdated(session, null, null);
            }

            // Checks run in order: a null user, then an unverified one, then a disabled one. An
            // unverified user gets the disconnect icon and a hidden badge but no onUserUnavailable
            // call. Only a user passing all three checks gets the connect icon and the update
            // hooks.
            if ("ConnectivityService.action_user_auth".equals(intent.getAction())) {
                Log.i("*** BaseActivity", "User authorized: " + index);
                User user = session.getUser(index);
                if (user == null) {
                    onUserUnavailable(index);
                    showDisconnectIcon(index);
                    hideEventLayout(index);
                    return;
                }
                if (!user.verified) {
                    showDisconnectIcon(index);
                    hideEventLayout(index);
                    return;
                }
                if (!user.enabled) {
                    onUserUnavailable(index);
                    showDisconnectIcon(index);
                    hideEventLayout(index);
                    return;
                }
                // connected user
                showConnectIcon(index);
                Log.i("*** BaseActivity", "User need update");
                onUserNeedsUpdate(index);

                // Both the broadcast index and activeIndex are passed, so Utils can tell whether
                // the badge belongs to this screen.
                Utils.updateEventBadge(context, getEventLayout(), getEventText(), index, activeIndex);
                // A pending selection is resolved only here, after authorization, because
                // navigating requires session.isConnected(index).
                resolveSelectedObject(index);
            } else if ("ConnectivityService.action_user_error".equals(intent.getAction())) {
                Log.i("*** BaseActivity", "User authorization error: " + index);
                onUserUnavailable(index);

                showDisconnectIcon(index);
                hideEventLayout(index);

            } else if ("ConnectivityService.action_user_refresh".equals(intent.getAction())) {
                Log.i("*** BaseActivity", "User refresh: " + index);
            } else if ("ConnectivityService.action_update_event".equals(intent.getAction())) {
                Log.i("*** BaseActivity", "Update event count: " + index);
                Utils.updateEventBadge(context, getEventLayout(), getEventText(), index, activeIndex);
                onEventsUpdated(session, null, null);
            }
        }
    }

    /**
     * Empty default hook. It is called for show_red, refresh_main, disconnected and update_event;
     * only refresh_main passes non-null lists.
     */
    public void onEventsUpdated(UserSession session, ArrayList<Event> blinkEventList, ArrayList<Event> yellowEventList) {

    }

    /**
     * Empty default hook, called for no_mobis, no_inet and user_error, and for user_auth with a
     * null or disabled user.
     */
    protected void onUserUnavailable(int index) {

    }

    /**
     * Empty default hook, called only after user_auth for a user that exists, is verified and is
     * enabled.
     */
    protected void onUserNeedsUpdate(int index) {
    }

    /**
     * Empty default hook, called by resolveSelectedObject after setCurrentIndex and just before
     * PanelDetailsActivity starts.
     */
    protected void onObjectSelected(int index) {

    }

    /**
     * Runs the FragmentActivity onCreate step itself, then stores this activity in MKApp.context.
     * The theme from preferences is applied before setContentView so the inflated views resolve
     * the theme's attributes. The header view getters return null until this has run.
     */
    public void initLayout(Bundle savedInstanceState, int layoutResID){
        super.onCreate(savedInstanceState);
        MKApp.context = this;
        // set active theme
        setTheme(UserSession.getInstance(BaseActivity.this).getPreferences().getCurrTheme());

        setContentView(layoutResID);

        Log.d("*** BaseActivity", this + "::onCreate()");


        eventLayout = (RelativeLayout) findViewById(R.id.event_layout);
        eventText = (TextView) findViewById(R.id.event_text);
        eventButton = (ImageView) findViewById(R.id.event_button);
        userText = (TextView) findViewById(R.id.text_user);
        connectionIcon = (ImageView) findViewById(R.id.connection);

        // The value is -1 when the screen was started without extra_index; the badge is then left
        // unwired and activeIndex becomes -1.
        final int index = getIntent().getIntExtra("ConnectivityService.extra_index", -1);

        if (eventLayout != null && index != -1) {
            // The launch index is passed as both the event index and the active index, because
            // this screen's own user is the active one.
            Utils.updateEventBadge(this, eventLayout, eventText, index, index);

            // Tapping the badge opens a NotificationsFragment for the launch index captured in the
            // final local.
            eventLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTouchFragment(index, eventLayout);
                }
            });

        }
        // Assigned whether or not the layout has an event badge.
        activeIndex = index;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("*** BaseActivity", this + "::onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("*** BaseActivity", this + "::onStop()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("*** BaseActivity", this + "::onRestart()");
    }


    @Override
    public void onResume() {
        // Records this instance as appContext, then starts ConnectivityService only when Utils
        // reports it is not running. A start failure, such as the platform refusing a background
        // start, is only logged.
        super.onResume();

        appContext = this;

        if (Utils.isServiceRunning(this)) {
            Log.i("*** BaseActivity", "Service is still running");
        } else {
            Log.i("*** BaseActivity", "Start service");
            try {
                startService(new Intent(this, ConnectivityService.class));
            } catch (Exception e) {
                Log.e("*** BaseActivity", "Failed to start service");
            }
        }

        UserSession session = UserSession.getInstance(this);

        // create event receiver
        eventReceiver = new EventReceiver();
        // create command receiver
        commandReceiver = new CommandReceiver();

        // All three receivers use RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not
        // reach them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("EventReceiver.action_new_event");
        registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // inForeground is true only between onResume and onPause of a BaseActivity.
        session.inForeground = true;

        filter = new IntentFilter();
        filter.addAction("CommandReceiver.action_command_response");
        registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // The filter lists the 15 actions that onReceive handles; a new case in onReceive also
        // needs an addAction here, or it is never delivered.
        statusReceiver = new ConnectivityReceiver();
        statusFilter = new IntentFilter();
        statusFilter.addAction("ConnectivityService.action_connected");
        statusFilter.addAction("ConnectivityService.action_disconnected");
        statusFilter.addAction("ConnectivityService.action_user_auth");
        statusFilter.addAction("ConnectivityService.action_user_error");
        statusFilter.addAction("ConnectivityService.action_user_refresh");
        statusFilter.addAction("ConnectivityService.action_refresh_main");
        statusFilter.addAction("ConnectivityService.action_update_event");
        statusFilter.addAction("ConnectivityService.action_no_mobis");
        statusFilter.addAction("ConnectivityService.action_show_red");
        statusFilter.addAction("ConnectivityService.action_no_inet");
        statusFilter.addAction("ConnectivityService.action_dialog_restore_done");
        statusFilter.addAction("ConnectivityService.action_dialog_press_done");
        statusFilter.addAction("ConnectivityService.action_dialog_press_timeout");
        statusFilter.addAction("ConnectivityService.action_dialog_restore_timeout");
        statusFilter.addAction("ConnectivityService.action_dialog_server_timeout");

        registerReceiver(statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);

        Log.d("*** BaseActivity", this + "::onResume()");

        isActive = true;
    }

    @Override
    public void onPause() {
        // Each receiver is unregistered and set to null, so a repeated onPause does not unregister
        // twice. Broadcasts sent while paused are not delivered to this activity, and onResume
        // does not replay them.
        super.onPause();
        UserSession session = UserSession.getInstance(this);
        Log.d("*** BaseActivity", this + "::onPause()");
        if (eventReceiver != null) {
            unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
        session.inForeground = false;

        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }

        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }

        isActive = false;
    }

    @Override
    public void onDestroy() {
        // Showing dialogs are dismissed so that no window stays attached to the destroyed
        // activity.
        super.onDestroy();
        Log.d("*** BaseActivity", this + "::onDestroy()");
        dismissProgressDialog();
        if (panelDialog != null && panelDialog.isShowing()) {
            panelDialog.dismiss();
        }

        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        if (pcnDialog != null && pcnDialog.isShowing()) {
            pcnDialog.dismiss();
        }

        if (alarmDialog != null && alarmDialog.isShowing()) {
            alarmDialog.dismiss();
        }

        Utils.dismissDialog();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("*** BaseActivity", this + "::onLowMemory()");
    }

    @Override
    public void startActivity(Intent intent) {
        String iMessage = "";
        if (intent.getAction() != null) {
            if (intent.getAction().equals("android.intent.action.VIEW")) {
                String url = intent.getDataString();
                if (url.startsWith("mailto:")) {
                    iMessage = getResources().getString(R.string.email_err);
                } else if (url.startsWith("http://")) {
                    iMessage = getResources().getString(R.string.www_err);
                } else {
                    iMessage = getResources().getString(R.string.other_err);
                }
            }
        }

        try {
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("*** BaseActivity", "Activity exception: " + e.getMessage());
            Utils.showMessage(this, iMessage);
        }
    }

    /**
     * Hide progress dialog
     */
    void dismissProgressDialog() {
        // The reference is cleared only when the dialog was showing; an exception from dismiss is
        // logged rather than propagated.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e("*** BaseActivity", "Hide dialog failed " + e.getMessage());
            }
            progressDialog = null;
        }
    }

    /**
     * Get back button layout
     *
     * @return BackButtonView object
     */
    BackButtonView getBackButton() {
        // The lookup repeats on each call until it finds the view, since a null result is not
        // cached.
        if (backButton == null) {
            backButton = (BackButtonView) findViewById(R.id.back_button);
        }
        return backButton;
    }

    public RelativeLayout getEventLayout() {
        return eventLayout;
    }

    public TextView getEventText() {
        return eventText;
    }

    public ImageView getConnectionIcon() {
        return connectionIcon;
    }

    /**
     * Holds the last BaseActivity to reach onResume. It is not cleared in onPause or onDestroy, so
     * it keeps that instance after it pauses.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * requestFeature must come before setContentView. Because setCancelable(false) follows
     * setCanceledOnTouchOutside(true), the dialog is not cancelable, and only its buttons close
     * it. The transparent window background lets the inflated layout draw its own shape, and
     * dimAmount 0.7 darkens the screen behind it.
     */
    private void createConfirmDialog(Context context, final String pathname) {
        confirmDialog = new Dialog(BaseActivity.this);
        confirmDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setContentView(createConfirmView(pathname));
        confirmDialog.setCancelable(false);
        confirmDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        confirmDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = confirmDialog.getWindow().getAttributes();
        params.dimAmount = 0.7f;
        confirmDialog.getWindow().setAttributes(params);
        confirmDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Yes opens ImageActivity for pathname and then dismisses the dialog; No only dismisses it.
     * Both listeners read the confirmDialog field when clicked.
     */
    private View createConfirmView(final String pathname) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.user_confirmation_dialog, null);
        Button confirm = (Button) layout.findViewById(R.id.confirmButton);
        Button cancel = (Button) layout.findViewById(R.id.cancelButton);
        confirm.setText(R.string.yes);
        cancel.setText(R.string.no);
        TextView caption = (TextView) layout.findViewById(R.id.title);
        TextView text = (TextView) layout.findViewById(R.id.text);
        caption.setText(R.string.photo_title);
        text.setText(R.string.photo_text);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageActivity.start(BaseActivity.this, pathname);
                confirmDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
        return layout;
    }

    /**
     * Returns without touching panelDialog or pendingIndex when panel mode is 0. context is cast
     * to Activity, so it must be one. A small screen gets full width by three quarters of the
     * height; otherwise two thirds each way, so 1080x1920 gives 720x1280.
     */
    void createPanelDialog(Context context, int index) {
        if (UserSession.getInstance(this).getPreferences().getPanelMode() == 0) return;
        pendingIndex = index;
        panelDialog = new Dialog(context);
        panelDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        panelDialog.setCanceledOnTouchOutside(true);
        panelDialog.setCancelable(true);

        int width;
        int height;
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        if (ScreenUtils.isSmallScreen()) {
            panelDialog.getWindow().setLayout(width, height * 3 / 4);
        } else {
            panelDialog.getWindow().setLayout(width * 2 / 3, height * 2 / 3);
        }

        panelDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = panelDialog.getWindow().getAttributes();
        params.dimAmount = 0.7f;
        panelDialog.getWindow().setAttributes(params);
        panelDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        panelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Skipped while finishing. The fragment is added into touch_layout on the back stack, so Back
     * removes it.
     */
    protected void showTouchFragment(int index, View view) {
        if (isFinishing()) {
            return;
        }

        NotificationsFragment fragment = NotificationsFragment.newInstance(index, view);
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.add(R.id.touch_layout, fragment).addToBackStack(null).commit();

    }

    /**
     * Scans the active page's groups for one named session.selectedPanel whose ids contain
     * session.selectedGroup. It then copies that group's entry into session.store.outputGroup and
     * opens PanelDetailsActivity when the network and the user connection allow.
     */
    private void resolveSelectedObject(int index) {

        UserSession session = UserSession.getInstance(this);
        int oPosition;
        int gPosition = 0;
        int gPositionDestination = -1;
        boolean canJump = false;
        // Resolution runs only while a pending selection exists: selectionPending set, a non-empty selectedPanel
        // and a selectedGroup other than -1.
        if (!session.selectionPending) return;

        if (session.selectedPanel.equals("") || session.selectedGroup == -1)
            return;
        if (session.panelPagerAdapter == null) return;
        if (session.panelPagerAdapter.getPages() == null) return;
        // Assumes tiles is indexed by the same index the broadcast carries, so the tile at that
        // position must be a GridTile with a panel adapter.
        ArrayList<FilterData> grouper = session.panelPagerAdapter.getPages().get(index).panelAdapter.getGroups();
        if (grouper != null) {
            // gPosition counts every group before the match, null ones included, so it stays a
            // valid index into grouper. For groups [A, null, B] with B matching, it ends at 2.
            for (FilterData group : grouper) {
                if (group == null) { gPosition++; continue; }
                if (group.name.equals(session.selectedPanel) && group.ids != null) {
                    oPosition = 0;
                    // oPosition is the position of session.selectedGroup within group.ids; for ids
                    // [7, 12, 30] and selectedGroup 12 it ends at 1.
                    for (int i : group.ids) {
                        if (i == session.selectedGroup) {
                            canJump = true;
                            // For a single-id group gPositionDestination stays -1, and the copy
                            // below uses element 0 instead.
                            if (group.ids.size() > 1) gPositionDestination = oPosition;
                            break;
                        } else oPosition++;
                    }
                    if (canJump) break;
                }
                // A group whose name matches but whose ids lack selectedGroup still advances
                // gPosition, and the scan continues to later groups with the same name.
                gPosition++;
            }
        }


        // session.selectionPending is cleared before navigating so a later user_auth broadcast does not
        // repeat the jump for the same selection.
        if (canJump) {
            session.selectionPending = false;

            // names and labels are read at the same position as ids, so the three lists must be
            // parallel and of equal length.
            if (grouper.get(gPosition).ids != null && grouper.get(gPosition).ids.size() > 1) {
                session.store.name = grouper.get(gPosition).name;
                session.store.outputGroup = new OutputGroup();
                session.store.outputGroup.id = grouper.get(gPosition).ids.get(gPositionDestination);
                session.store.outputGroup.name = grouper.get(gPosition).names.get(gPositionDestination);
                session.store.outputGroup.status = grouper.get(gPosition).labels.get(gPositionDestination);
            } else {
                session.store.name = grouper.get(gPosition).name;
                session.store.outputGroup = new OutputGroup();
                session.store.outputGroup.id = grouper.get(gPosition).ids.get(0);
                session.store.outputGroup.name = grouper.get(gPosition).names.get(0);
                session.store.outputGroup.status = grouper.get(gPosition).labels.get(0);
            }
            // Navigation requires both network availability and a connected user at this index.
            // When either fails, a message is shown, but the selection is still cleared below, so
            // the jump is not retried.
            if (Utils.isNetworkAvailable(this)) {
                if (session.isConnected(index)) {
                    session.setCurrentIndex(index);
                    onObjectSelected(index);
                    PanelDetailsActivity.start(getAppContext(), index, 1);
                } else {
                    Utils.showMessageById(this, R.string.no_connection);
                }
            } else {
                Utils.showMessageById(this, R.string.network_not_available);
            }
            // selectedPanel and selectedGroup are cleared only after a match; on object_not_found they
            // stay set and a later auth broadcast tries again.
            session.selectedPanel = "";
            session.selectedGroup = -1;
        } else {
            // selectionPending stays true here, so the next user_auth broadcast runs the search
            // again.
            Utils.showMessageById(this, R.string.object_not_found);
        }

    }

    /**
     * Exception covers a null connectionIcon when the layout lacks that view; an OutOfMemoryError
     * while loading the drawable is logged and followed by a garbage-collection request.
     */
    protected void showDisconnectIcon(int index) {
        if (index != activeIndex) return;
        try {
            getConnectionIcon().setImageDrawable(UiHelper.getThemeDrawable(this, R.attr.ic_disconnect_icon));
        } catch (Exception e) {
            Log.e("*** BaseActivity", "Could set image " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e("*** BaseActivity", "Error during set image: " + e.getMessage());
            System.gc();
        }
    }

    /**
     * Uses the same index filter and error handling as showDisconnectIcon, with the connect
     * drawable.
     */
    protected void showConnectIcon(int index) {
        if (index != activeIndex) return;
        try {
            getConnectionIcon().setImageDrawable(UiHelper.getThemeDrawable(this, R.attr.ic_connect_icon));
        } catch (Exception e) {
            Log.e("*** BaseActivity", "Could set image " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e("*** BaseActivity", "Error during set image: " + e.getMessage());
            System.gc();
        }
    }

    /**
     * Skipped while finishing, so no window is added to an activity that is going away. Each call
     * builds a new dialog for the given path, first dismissing any that is showing, so only one is
     * on screen.
     */
    public void showConfirmMessage(String pathname) {
        if (isFinishing()) {
            return;
        }
        if (confirmDialog == null) {
            createConfirmDialog(this, pathname);
        } else {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            createConfirmDialog(this, pathname);
        }
        confirmDialog.show();
    }

    /**
     * Skipped while finishing; any showing PCN dialog is dismissed before its replacement is
     * shown.
     */
    public void showPcnDialog(int index) {
        if (isFinishing()) {
            return;
        }

        if (pcnDialog == null) {
            // A new PCN dialog is built on every call; the flag argument passed as true is a
            // fixed choice of this screen.
            pcnDialog = Utils.createPcnDialog(index, this, true, null);
        } else {
            if (pcnDialog.isShowing()) {
                pcnDialog.dismiss();
            }
            pcnDialog = Utils.createPcnDialog(index, this, true, null);
        }
        pcnDialog.show();
    }

    /**
     * Show alert alarm message
     *
     * @param message the message
     */
    protected void showAlarmMessage(String message) {
        // Each alarm replaces the previous one, so only the newest message from the connectivity
        // broadcasts stays visible.
        if (isFinishing()) {
            return;
        }
        if (alarmDialog == null) {
            createAlarmDialog(this, message);
        } else {
            if (alarmDialog.isShowing()) {
                alarmDialog.dismiss();
            }
            createAlarmDialog(this, message);
        }
        alarmDialog.show();
    }


    /**
     * visibility takes a View constant such as View.GONE. sideMenu must contain menu_eng, or the
     * cast result is null and setVisibility throws.
     */
    void setEngMenuVisible(int visibility) {
        if (sideMenu != null) {
            LinearLayout eng = ((LinearLayout) sideMenu.findViewById(R.id.menu_eng));
            eng.setVisibility(visibility);
        }
    }

    /**
     * Same pattern for the balance entry, which must exist as menu_balance inside sideMenu.
     */
    void setBalanceMenuVisible(int visibility) {
        if (sideMenu != null) {
            LinearLayout eng = ((LinearLayout) sideMenu.findViewById(R.id.menu_balance));
            eng.setVisibility(visibility);
        }
    }


    /**
     * Styled like the confirm dialog: not cancelable, centered, dimmed, with a transparent window
     * background, so only its button closes it.
     */
    private void createAlarmDialog(Context context, String msg) {
        alarmDialog = new Dialog(BaseActivity.this);
        alarmDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alarmDialog.setCanceledOnTouchOutside(true);
        alarmDialog.setContentView(createAlarmView(msg));
        alarmDialog.setCancelable(false);
        alarmDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        alarmDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = alarmDialog.getWindow().getAttributes();
        params.dimAmount = 0.7f;
        alarmDialog.getWindow().setAttributes(params);
        alarmDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alarmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * The message text is set directly, and the single button dismisses whichever dialog
     * alarmDialog refers to when it is clicked.
     */
    private View createAlarmView(String msg) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alarm_dialog, null);
        Button confirm = (Button) layout.findViewById(R.id.confirmButton);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alarmDialog.dismiss();
            }
        });
        return layout;
    }

    /**
     * Session updated handler
     *
     * @param session Request UserSession
     */
    public void onSessionUpdated(UserSession session) {

    }

}

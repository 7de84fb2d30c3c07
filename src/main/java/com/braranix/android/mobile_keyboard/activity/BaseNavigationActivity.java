/*
 * Gives each screen a side menu inside a SplitView and turns menu taps into switches to other
 * activities, a fragment or an exit confirmation. Broadcasts from the connectivity side open a
 * per-server connection dialog or the events view. The shared flag sessionActive decides whether
 * onDestroy shuts down every server connection: navigating away, the locale receiver and the exit
 * dialog clear it, so only a plain teardown stops connections there. initLayout must run before
 * onResume, because it creates connectionReceiver and finds splitView, both of which onResume
 * uses; the locale receiver lives from initLayout to onDestroy, the connection receiver only from
 * onResume to onPause.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.view.side_menu.SideMenuView;
import com.braranix.android.mobile_keyboard.view.split_view.SplitView;

import unnamed.EngOnPanelFragment;
import unnamed.SideMenuListener;

public class BaseNavigationActivity extends BaseActivity implements SideMenuListener {

    /**
     * Dispatches on the intent action: a connect action opens the login dialog for the server
     * index carried in the extra, show-events hands that index to showTouchFragment, and
     * remove_connection is only logged.
     */
    class ConnectionReceiver extends BroadcastReceiver {
        private ConnectionReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            UserSession session = UserSession.getInstance(context);
            if ("ConnectivityService.remove_connection".equals(intent.getAction())) {
                Log.i("*** BaseNavActivity", "Show remove connection dialog");
            } else if ("ConnectivityService.action_connect".equals(intent.getAction())) {
                Log.i("*** BaseNavActivity", "Show connection dialog");
                // A missing extra yields -1, which is passed on to the dialog unchanged.
                int index = intent.getIntExtra("ConnectivityService.extra_index", -1);
                showConnectionDialog(index);
            } else if ("ConnectivityService.action_show_events".equals(intent.getAction())) {
                int index = intent.getIntExtra("ConnectivityService.extra_index", -1);
                showTouchFragment(index, null);
            }
        }
    }

    /**
     * Listens only for the locale action; it never restarts anything itself, it only adjusts
     * sessionActive.
     */
    class LocaleReceiver extends BroadcastReceiver {
        private LocaleReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            UserSession session = UserSession.getInstance(context);
            if ("ConnectivityService.action_locale".equals(intent.getAction())) {
                // Переключение языка
                Log.i("*** BaseNavActivity", "Locale change");
                Intent startIntent = getIntent();
                boolean loadServers = startIntent.getBooleanExtra("PanelStateActivity.loadServers", false);
                // Unless this activity was started with the loadServers extra set to true,
                // clearing the flag makes the next onDestroy leave the server connections running.
                if (!loadServers) {
                    Log.d("*** BaseNavActivity", "Set flag");
                    sessionActive = false;
                }
            }
        }
    }

    SplitView splitView;
    /**
     * Set to true by initLayout; while true, onDestroy stops every server connection and cancels
     * all alarms.
     */
    boolean sessionActive;
    private ConnectionReceiver connectionReceiver;
    private LocaleReceiver localeReceiver = new LocaleReceiver();
    private Dialog exitDialog;
    private Dialog confirmDialog2;
    private Dialog connectionDialog;

    public SplitView getSplitView() {
        return splitView;
    }

    /**
     * The stored theme is written back unchanged and applied with setTheme before super.initLayout
     * receives the layout id, because an Android theme only affects views inflated after setTheme.
     */
    @Override
    public void initLayout(Bundle savedInstanceState, int layoutResId) {
        UserSession session = UserSession.getInstance(this);
        int theme = session.getPreferences().getCurrTheme();
        session.getPreferences().setCurrTheme(theme);
        setTheme(theme);

        super.initLayout(savedInstanceState, layoutResId);
        splitView = (SplitView) findViewById(R.id.split);
        sideMenu = (SideMenuView) findViewById(R.id.menu);
        // Registers this activity as the menu's listener, so the on...Clicked callbacks below
        // receive the menu taps.
        sideMenu.setListener(this);
        if (getBackButton() != null)
            getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // canSlideOpen always returns true, so the back button always toggles the
                    // menu.
                    if (canSlideOpen()) splitView.toggleMenu();
                }
            });
        if (getConnectionIcon() != null)
            getConnectionIcon().setVisibility(View.INVISIBLE);
        if (getEventLayout() != null)
            getEventLayout().setVisibility(View.INVISIBLE);
        // Armed only once the layout is built; any later path that hands the session on clears it
        // again.
        sessionActive = true;

        initExitDialog();

        // Only created here; onResume registers it with the connection actions and onPause
        // unregisters it.
        connectionReceiver = new ConnectionReceiver();
        IntentFilter localeFilter = new IntentFilter();
        localeFilter.addAction("ConnectivityService.action_locale");
        // Registered once per activity and unregistered only in onDestroy, so locale changes still
        // arrive while the activity is paused.
        registerReceiver(localeReceiver, localeFilter);
    }

    private boolean canSlideOpen() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch turns that into a log line.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            Log.d("*** BaseNavActivity", "Failed to unregister: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ConnectivityService.action_engineer");
        intentFilter.addAction("ConnectivityService.action_leave_engineer");
        intentFilter.addAction("ConnectivityService.remove_connection");
        intentFilter.addAction("ConnectivityService.action_connect");
        intentFilter.addAction("ConnectivityService.action_show_events");
        registerReceiver(connectionReceiver, intentFilter);
        // Each resume puts the side menu back into its reset state.
        splitView.resetMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs only when no navigation, exit confirmation or locale change has cleared the flag.
        // With two servers configured, indexes 0 and 1 are each marked disconnected and
        // stop-requested before their connection is stopped.
        if (sessionActive) {
            Log.i("*** BaseNavActivity", "Stop connectivity");
            UserSession userSession = UserSession.getInstance(this);
            int n = userSession.getPreferences().countWampServers();
            for (int i = 0; i < n; i++) {
                userSession.setConnected(i, false);
                userSession.setStopRequested(i, true);
                userSession.stopConnection(i);
            }
            userSession.cancelAllAlarms();
        }
        // Open dialogs are dismissed so none outlives the activity window.
        if (exitDialog != null && exitDialog.isShowing()) exitDialog.dismiss();
        if (confirmDialog2 != null && confirmDialog2.isShowing()) confirmDialog2.dismiss();
        if (connectionDialog != null && connectionDialog.isShowing()) connectionDialog.dismiss();
        // Pairs with the registration in initLayout.
        unregisterReceiver(localeReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu and otherwise asks for exit confirmation; super is never
        // called, so back alone never finishes the activity.
        if (splitView.isMenuOpen()) {
            splitView.closeMenu();
        } else if (exitDialog != null && !exitDialog.isShowing()) {
            exitDialog.show();
        }
    }

    /**
     * Starts the target screen without a transition animation and finishes this one, clearing
     * sessionActive first so onDestroy leaves the connections running for the new screen.
     */
    protected void openActivity(Class clazz) {
        Intent intent = new Intent(this, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setFlags replaces the whole flag set, including what addFlags wrote on the line above.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        overridePendingTransition(0, 0);
        sessionActive = false;
        finish();
    }

    @Override
    public void onPanelStateClicked(SideMenuView sideMenuView) {
        Log.d("*** BaseNavActivity", "Panel state clicked");
        openActivity(PanelStateActivity.class);
    }

    @Override
    public void onExitClicked(SideMenuView sideMenuView) {
        if (exitDialog != null && !exitDialog.isShowing())
            exitDialog.show();
    }

    @Override
    public void onSettingsClicked(SideMenuView sideMenuView) {
        openActivity(SettingsActivitySlide.class);
    }

    @Override
    public void onThemeSelected(int theme) {
        UserSession session = UserSession.getInstance(this);
        // Choosing the current theme does nothing; any other theme is stored and
        // PanelStateActivity is restarted so the new theme is applied when its views are built.
        if (theme == session.getPreferences().getCurrTheme()) return;
        session.getPreferences().setCurrTheme(theme);
        setTheme(theme);
        openActivity(PanelStateActivity.class);
    }

    @Override
    public void onCloseMenuRequested() {
        if (splitView.isMenuOpen()) splitView.closeMenu();
    }

    @Override
    public void onEngineerClicked(SideMenuView sideMenuView) {
        UserSession userSession = UserSession.getInstance(this);
        int index = userSession.getCurrentIndex();
        // A negative current index means no server is selected, so nothing opens.
        if (index < 0) return;
        if (splitView.isMenuOpen()) splitView.closeMenu();
        // The fragment replaces the split container's content and is placed on the back stack.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.split,
                        EngOnPanelFragment.newInstance(index))
                .addToBackStack(null)
                .commit();

    }

    /**
     * Works like openActivity but passes the current server index as an extra and sets no
     * clear-top flag.
     */
    @Override
    public void onBalanceClicked(SideMenuView sideMenuView) {
        UserSession userSession = UserSession.getInstance(this);
        int index = userSession.getCurrentIndex();
        if (index < 0) return;
        Intent intent = new Intent(this, BalanceActivity.class);
        intent.putExtra("ConnectivityService.extra_index", UserSession.getInstance(this).getCurrentIndex());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        overridePendingTransition(0, 0);
        sessionActive = false;
        finish();
    }

    @Override
    public void onNotificationsClicked(SideMenuView sideMenuView) {
        openActivity(NotificationActivity.class);
    }

    /**
     * Builds the exit confirmation: accept shuts down every server connection and finishes, reject
     * only dismisses.
     */
    protected View createExitView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.user_confirmation_dialog, null);

        Button acceptButton = (Button)dialogView.findViewById(R.id.confirmButton);
        Button rejectButton = (Button)dialogView.findViewById(R.id.cancelButton);

        TextView textViewTitle = (TextView)dialogView.findViewById(R.id.title);
        TextView textViewConfirm = (TextView)dialogView.findViewById(R.id.text);

        textViewTitle.setText(R.string.exit_title);
        textViewConfirm.setText(R.string.exit_text);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first. The loop below does the shutdown of onDestroy itself, so onDestroy
                // must not run it again.
                sessionActive = false;
                UserSession userSession = UserSession.getInstance(BaseNavigationActivity.this);
                int n = userSession.getPreferences().countWampServers();
                for (int i = 0; i < n; i++) {
                    userSession.setConnected(i, false);
                    userSession.setStopRequested(i, true);
                    userSession.stopConnection(i);
                }
                userSession.cancelAllAlarms();
                finish();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });

        return dialogView;
    }

    private void initExitDialog() {
        exitDialog = new Dialog(this);
        // requestFeature must come before setContentView, since Android rejects window features
        // once content is added.
        exitDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCanceledOnTouchOutside(true);

        exitDialog.setContentView(createExitView());
        // With cancelable false, the earlier outside-touch setting has no effect, so neither back
        // nor an outside tap closes the dialog; only its buttons do.
        exitDialog.setCancelable(false);
        exitDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        exitDialog.getWindow().setGravity(Gravity.CENTER);

        WindowManager.LayoutParams layoutParams = exitDialog.getWindow().getAttributes();
        // Dims the screen behind the dialog to 70 percent, while the transparent background lets
        // the inflated layout draw its own frame.
        layoutParams.dimAmount = 0.7f;
        exitDialog.getWindow().setAttributes(layoutParams);
        exitDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Prefills the stored login for this server index and always leaves the password field empty.
     */
    private View createConnectionView(final int index) {
        final UserSession userSession = UserSession.getInstance(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.connection_dialog, null);
        Button acceptButton = (Button) dialogView.findViewById(R.id.confirmButton);
        Button rejectButton = (Button) dialogView.findViewById(R.id.cancelButton);
        ((EditText) dialogView.findViewById(R.id.login)).setText(userSession.getPreferences().getLogin(index));
        ((EditText) dialogView.findViewById(R.id.password)).setText("");
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accept resets the connected and stop-requested state and restarts the short
                // timer for this index, then stops a linked connection or starts an unlinked one.
                userSession.setConnected(index, false);
                userSession.setStopRequested(index, false);
                userSession.cancelTimer(index);
                userSession.startShortTimer(index);
                if (userSession.isLinked(index)) userSession.stopConnection(index);
                else {
                    userSession.startConnection(index);
                }
                // Dismisses through the field, which showConnectionDialog always points at the
                // dialog built for this view.
                connectionDialog.dismiss();
            }
        });
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectionDialog.dismiss();
            }
        });

        return dialogView;
    }

    private void createConnectionDialog(int index) {
        connectionDialog = new Dialog(this);
        connectionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        connectionDialog.setCanceledOnTouchOutside(true);
        connectionDialog.setContentView(createConnectionView(index));
        connectionDialog.setCancelable(true);
        connectionDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        connectionDialog.getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams layoutParams = connectionDialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.7f;
        connectionDialog.getWindow().setAttributes(layoutParams);
        connectionDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        connectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * No dialog is shown once the activity is finishing.
     */
    private void showConnectionDialog(int index) {
        if (isFinishing()) return;
        // Any open dialog is closed and a new one is built, so a second connect broadcast replaces
        // the first dialog with one for the new index.
        if (connectionDialog != null && connectionDialog.isShowing())
            connectionDialog.dismiss();
        createConnectionDialog(index);
        connectionDialog.show();
    }
}

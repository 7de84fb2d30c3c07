/*
 * Shows one control panel's details as tabbed pages, one fragment per page in a ViewPager, for the
 * panel index given in the launch intent. onCreate wires up the pager, tabs and back button, then
 * loadState asks the session for the panel's state behind a progress overlay. On success the state
 * replaces the session store, and setupPages fills the adapter once and selects the requested
 * page. The pager and its adapter are static, so start() can switch the page of a screen that is
 * already open instead of launching another one.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.view.CustomViewPager;

import unnamed.CommandExecFragment;
import unnamed.ConfirmDialogFragment;
import unnamed.DetailsPagerAdapter;
import unnamed.DeviceState;
import unnamed.EventFilterFragment;
import unnamed.NewEventsFragment;
import unnamed.OperationCallback;
import unnamed.PanelAlarmFragment;
import unnamed.PanelCommandsFragment;
import unnamed.PanelEventsFragment;
import unnamed.PanelOutputsFragment;
import unnamed.PanelStateFragment;
import unnamed.ProgressFragment;
import unnamed.SelectionCallback;
import unnamed.UiHelper;
import unnamed.VideoFragment;
import unnamed.ZoneMainFragment;

/**
 * Activity to display panel details
 */

public class PanelDetailsActivity extends BaseActivity {
    /**
     * Static so start() can reach the pager of the open screen; each onCreate replaces both, so
     * they point at the most recently created instance.
     */
    private static ViewPager viewPager;
    private static DetailsPagerAdapter pagerAdapter;
    private ProgressFragment detailsFragment;
    /**
     * Index of the panel in the session, read from the launch intent; -1 when the extra is absent.
     */
    private int panelIndex;
    /**
     * Page to select once the pages exist; -1 means none was requested, and after that it follows
     * every page the user selects.
     */
    private int pageIndex = -1;
    /**
     * Set true by start() when it launches the screen and false in onPause, so a second start()
     * while the screen is in front switches pages instead of opening another copy.
     */
    public static boolean isOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.activity_panel_details);

        panelIndex = getIntent().getIntExtra("ConnectivityService.extra_index", -1);
        pageIndex = getIntent().getIntExtra("command_page_index", -1);

        pagerAdapter = new DetailsPagerAdapter(this, getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Remembered so a later setupPages() after a refresh reselects the page the user
                // is on.
                pageIndex = position;
                // Every fragment in the adapter must implement SelectionCallback, or this cast
                // throws ClassCastException; onCancel() goes to the page that just became current.
                SelectionCallback callback = (SelectionCallback) pagerAdapter.getItem(viewPager.getCurrentItem());
                callback.onCancel();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.panelDetailsTabs);
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.panelDetailsBarLayout).setBackgroundColor(UiHelper.getThemeColor(PanelDetailsActivity.this, R.attr.appTopPanelColor));
        findViewById(R.id.panelDetailsTabs).setBackgroundColor(UiHelper.getThemeColor(PanelDetailsActivity.this, R.attr.appMainBg));
        findViewById(R.id.view_pager).setBackgroundColor(UiHelper.getThemeColor(PanelDetailsActivity.this, R.attr.appMainBg));
        findViewById(R.id.line_divider).setBackgroundColor(UiHelper.getThemeColor(this, R.attr.appDividerColor));

        ((CustomViewPager)findViewById(R.id.view_pager)).setPagingEnabled(true);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The first load shows the progress overlay and builds the pages when the state arrives.
        final UserSession session = UserSession.getInstance(this);
        loadState(session, true);

        getConnectionIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the same load; loadState disables the icon until the reply or the
                // failure message, so taps do not stack requests.
                loadState(session, true);
            }
        });
    }

    @Override
    public void onBackPressed(){
        // With an empty back stack Back closes the screen; otherwise the last fragment decides: an
        // overlay or dialog of the listed types is removed and the screen stays, any other
        // fragment closes the screen.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            finish();
        } else {
            int index = getSupportFragmentManager().getFragments().size() - 1;
            if(index != -1) {
                Fragment fragment = getSupportFragmentManager().getFragments().get(index);
                if( fragment instanceof EventFilterFragment ||
                        fragment instanceof ConfirmDialogFragment ||
                        fragment instanceof CommandExecFragment ||
                        fragment instanceof ProgressFragment){
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                } else {
                    super.onBackPressed();
                    finish();
                }
            }
        }
    }

    /**
     * Adds pages only while the adapter is empty, so a refresh keeps the existing fragments and
     * just reselects pageIndex. Positions follow the add order: 0 commands, 1 events, 2 panel
     * state, 3 zones, 4 new events, 5 alarm, 6 outputs, and 7 video only when the session has a
     * link for this panel's store name and output group.
     */
    private void setupPages(){
        UserSession session = UserSession.getInstance(getAppContext());
        if(pagerAdapter.getCount() == 0) {
            pagerAdapter.addFragment(PanelCommandsFragment.newInstance(panelIndex), R.string.menu_command_control_title);
            pagerAdapter.addFragment(PanelEventsFragment.newInstance(panelIndex), R.string.events_title);
            pagerAdapter.addFragment(PanelStateFragment.create(panelIndex), R.string.menu_panel_state_title);
            pagerAdapter.addFragment(ZoneMainFragment.newInstance(panelIndex), R.string.zone_main_title);
            pagerAdapter.addFragment(NewEventsFragment.newInstance(panelIndex), R.string.new_events);
            pagerAdapter.addFragment(PanelAlarmFragment.newInstance(panelIndex), R.string.alarm_title);
            pagerAdapter.addFragment(PanelOutputsFragment.create(panelIndex), R.string.action_exit);
            // Checked only when the adapter is first filled; a link that appears later adds no
            // video page until a new onCreate creates a fresh adapter.
            if(session.hasLinkForItem(panelIndex, session.store.name, session.store.outputGroup.id))
                pagerAdapter.addFragment(VideoFragment.newInstance(panelIndex), R.string.video);
            pagerAdapter.notifyDataSetChanged();
        }

        // With no requested page the first page is chosen, so the block below runs and onCancel()
        // reaches the selected page.
        if(pageIndex == -1)
            pageIndex = 0;

        if(pageIndex != -1) {
            viewPager.setCurrentItem(pageIndex);
            SelectionCallback callback = (SelectionCallback) pagerAdapter.getItem(viewPager.getCurrentItem());
            callback.onCancel();
        }
    }

    /**
     * Opens the details of panel panelIndex, or, when the screen is already open, moves its pager
     * to commandPageIndex and sends onCancel() to that page. Example: start(context, 2, 1) with no
     * open screen launches it for panel 2, and the first successful load ends on page 1, the
     * events page.
     */
    public static void start( Context context, int panelIndex, int commandPageIndex){
        if(!isOpen) {
            Intent intent = new Intent(context, PanelDetailsActivity.class);
            intent.putExtra("ConnectivityService.extra_index", panelIndex);
            // -1 is left out of the intent; onCreate then reads the default -1 and setupPages
            // turns it into page 0.
            if( commandPageIndex != -1)
                intent.putExtra("command_page_index", commandPageIndex);
            context.startActivity(intent);
            isOpen  = true;
        } else {
            // Relies on viewPager and pagerAdapter kept from the last onCreate(); before the first
            // onCreate() they are null, and that error is swallowed too.
            try {
                viewPager.setCurrentItem(commandPageIndex);
                SelectionCallback callback = (SelectionCallback) pagerAdapter.getItem(viewPager.getCurrentItem());
                callback.onCancel();
            } catch(Exception e){}
        }
    }

    /**
     * Marks the connection icon as connecting and disabled, then, only when the network is up and
     * the panel is connected, restarts the panel's short timer and requests its state. The reply
     * arrives through callbacks that switch to the UI thread before touching views. showLoader
     * decides whether the overlay is shown and the pages are built; every caller here passes true.
     */
    private void loadState(final UserSession session, final boolean showLoader){
        String name = session.store.name;
        // Read before the request, because a successful reply replaces session.store.
        int subIndex = session.store.outputGroup.id;

        getConnectionIcon().setImageDrawable(UiHelper.getThemeDrawable(getAppContext(), R.attr.ic_connecting_icon));
        UiHelper.setSpinning(getConnectionIcon(), true);
        getConnectionIcon().setEnabled(false);
        if (Utils.isNetworkAvailable(getAppContext())) {
            if (session.isConnected(panelIndex)) {
                // Cancelled before restarting so only one short timer runs for this panel; both
                // callbacks cancel it again when the reply arrives.
                session.cancelTimer(panelIndex);
                session.startShortTimer(panelIndex);

                if(showLoader)showDetailsFragment();
                UserSession
                        .getInstance(PanelDetailsActivity.this)
                        .getPanelState(panelIndex, name, subIndex, new OperationCallback() {
                            @Override
                            public void onSuccess(final DeviceState state) {
                                session.cancelTimer(panelIndex);
                                PanelDetailsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showConnectIcon(panelIndex);

                                        // The received state becomes the session store, so
                                        // setupPages() and the next loadState() read its name and
                                        // output group.
                                        UserSession.getInstance(getAppContext()).store = state;
                                        getConnectionIcon().setEnabled(true);
                                        if (showLoader) {
                                            hideDetailsFragment();
                                            setupPages();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(final String tag, final String message) {
                                Log.e("* PanelDetailsActivity", "Get state error: " + tag + " " + message);
                                session.cancelTimer(panelIndex);
                                PanelDetailsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showConnectIcon(panelIndex);
                                        getConnectionIcon().setEnabled(true);

                                        Utils.showMessage(getAppContext(), getResources().getString(R.string.object_error) + ": " + message);
                                        if (showLoader) {
                                            hideDetailsFragment();
                                            // On error the current page gets the message through
                                            // onSelect() instead of the pages being rebuilt; before
                                            // the first load there is no page yet.
                                            if (pagerAdapter.getCount() > 0) {
                                                SelectionCallback callback = (SelectionCallback) pagerAdapter.getItem(viewPager.getCurrentItem());
                                                callback.onSelect(message);
                                            }
                                        }
                                    }
                                });
                            }
                        });
            } else{
                // No request is made here, so the icon is re-enabled at once and only a message is
                // shown.
                getConnectionIcon().setEnabled(true);
                Utils.showMessageById(this, R.string.no_connection);
            }
        } else{
            getConnectionIcon().setEnabled(true);
            Utils.showMessageById(this, R.string.network_not_available);
        }

        // Runs as soon as the request is sent, not after the reply, so the icon shows the current
        // link state; the callback later sets the connected icon again.
        if(UserSession.getInstance(PanelDetailsActivity.this).isConnected(panelIndex))
            showConnectIcon(panelIndex);
        else showDisconnectIcon(panelIndex);
    }

    @Override
    public void onSessionUpdated(UserSession session){
        loadState(session, true);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Cleared on pause, so start() launches a new screen whenever this one is not in front.
        isOpen = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        UserSession session = UserSession.getInstance(this);
        // Stops the panel's short timer that loadState restarts on each load.
        session.cancelTimer(panelIndex);
    }

    private void showDetailsFragment(){
        // The overlay is put on the back stack, so a Back press removes it through the
        // ProgressFragment branch in onBackPressed(). One overlay at a time: an earlier one is
        // removed first.
        hideDetailsFragment();
        detailsFragment = ProgressFragment.newInstance(false);
        getSupportFragmentManager().
                beginTransaction().
                add(R.id.mainPanelDetailsLayout, detailsFragment).
                addToBackStack(null).
                commit();
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity state was saved,
     * as when a reply arrives while the screen is in the background. Clearing the field makes a
     * second call do nothing.
     */
    private void hideDetailsFragment(){
        if(detailsFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(detailsFragment).commitAllowingStateLoss();
        }
        detailsFragment = null;
    }
}

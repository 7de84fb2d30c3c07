/*
 * Main screen that shows one tile page per configured server in a ViewPager whose adapter is kept
 * in the UserSession, with a row of dots marking the current page. onCreate keeps the pages of the
 * previous adapter, installs a new one and calls initPanels, which either restores those pages or,
 * when asked to load servers, disconnects everything, downloads the server list and builds fresh
 * tiles in initServers before starting each connection. The current page index is stored in the
 * session and clamped against the server count on every restore and resume. Session callbacks
 * refresh the adapter, hand events to the matching tiles and show the engineer and balance menus
 * according to the current page's user.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import unnamed.CommandExecFragment;
import unnamed.GridTile;
import unnamed.PanelPagerAdapter;
import unnamed.ProgressFragment;
import unnamed.QuickCommandFragment;
import unnamed.ToggleCallback;
import unnamed.UiHelper;

/**
 * Activity to display panels state and events
 */

public class PanelStateActivity extends BaseNavigationActivity {
    private ViewPager panelPager;
    private LinearLayout pagerIndicator;
    private ProgressBar progressBar;
    /**
     * Last orientation applied to the adapter; onConfigurationChanged compares against it so the
     * pages are rebuilt only when the orientation really changes.
     */
    private int orientation;
    private TextView noConnectionView;

    /**
     * Pages of the previous session adapter, taken in onCreate before that adapter is replaced, so
     * initPanels can restore them without reconnecting.
     */
    private ArrayList<GridTile> savedPanels;

    /**
     * Server count as of onCreate or the last onPause; the touch layout uses it to decide whether
     * a tap opens connection setup.
     */
    private int serverCount;

    private Runnable refreshTask = new Runnable() {
        public void run() {
        }
    };
    private Handler handler = new Handler();

    /**
     * Rebuilds the dots before highlighting, so a page count that changed since the last build
     * gets the right number of dots.
     */
    @Override
    protected void onObjectSelected(int index){
        clearPagerIndicators();
        addPagerIndicators();
        highlightIndicator(index);
        panelPager.setCurrentItem(index);
    }

    /**
     * Expects panelPager and orientation to be set already, as onCreate does before calling it.
     * With the loadServers extra it clears the pages and current index and starts a fresh server
     * download; otherwise it puts back savedPanels and restores the saved page.
     */
    private void initPanels() {
        final UserSession currentSession = UserSession.getInstance(PanelStateActivity.this);
        currentSession.panelPagerAdapter.setPageMode(orientation);
        currentSession.panelPagerAdapter.setActivity(this);

        progressBar = (ProgressBar) findViewById(R.id.progress1);
        noConnectionView = (TextView)findViewById(R.id.noConnection);

        // No configured servers: the no-connection hint is shown right away.
        if(currentSession.getPreferences().countWampServers() == 0)
            noConnectionView.setVisibility(View.VISIBLE);


        boolean isLoadServers = false;
        if(getIntent().hasExtra("PanelStateActivity.loadServers")) {
            isLoadServers = getIntent().getBooleanExtra("PanelStateActivity.loadServers", false);
        }

        if(isLoadServers){
            savedPanels = null;
            currentSession.panelPagerAdapter.setPages(savedPanels);
            panelPager.setAdapter(currentSession.panelPagerAdapter);
            currentSession.panelPagerAdapter.notifyDataSetChanged();
        }

        panelPager.setAdapter(currentSession.panelPagerAdapter);

        if(isLoadServers){
            currentSession.panelPagerAdapter.setPages((ArrayList<GridTile>)null);
            currentSession.panelPagerAdapter.notifyDataSetChanged();
            currentSession.setCurrentIndex(-1);
            Log.d("*** PanelStateActivity", "Load servers");
            progressBar.setVisibility(View.GONE);
            noConnectionView.setVisibility(View.GONE);
            panelPager.setVisibility(View.GONE);
            setBalanceMenuVisible(View.GONE);
            setEngMenuVisible(View.GONE);
            // All existing connections are dropped before the server list is downloaded again.
            currentSession.disconnectAll();
            if(Utils.isNetworkAvailable(this)) {
                showLoading();
                // Runs when the download ends; active tells whether it succeeded. A success makes
                // the session load the new list, and tiles are then built from the stored servers
                // either way, as long as the network is still up; without network the screen
                // closes.
                Utils.downloadServers(this, new ToggleCallback() {
                    @Override
                    public void onToggled(boolean active) {
                        progressBar.setVisibility(View.GONE);
                        if(active){
                            UserSession session = UserSession.getInstance(PanelStateActivity.this);
                            session.loadServers();
                        }

                        // The service message is shown only when the download failed while the
                        // network was up, so a lost network is reported just once by the branch
                        // below.
                        if (!active && Utils.isNetworkAvailable(PanelStateActivity.this)) {
                            Utils.showMessageById(PanelStateActivity.this, R.string.pcn_not_available);
                        }

                        if(Utils.isNetworkAvailable(PanelStateActivity.this))
                            initServers();
                        else{
                            Utils.showMessageById(PanelStateActivity.this, R.string.network_not_available);
                            finish();
                        }
                    }
                });
            } else{
                Utils.showMessageById(this, R.string.network_not_available);
                finish();
            }


        } else {
            // Restore path: the pages kept in onCreate go back into the new adapter with the
            // current orientation.
            currentSession.panelPagerAdapter.setPages(savedPanels);
            currentSession.panelPagerAdapter.setPageMode(orientation);
            currentSession.panelPagerAdapter.notifyDataSetChanged();


            progressBar.setVisibility(View.GONE);
            panelPager.setVisibility(View.GONE);

            // This local list shadows the field and is read back from the adapter; null means no
            // pages were kept, and with servers configured the progress bar stays visible.
            ArrayList<GridTile> savedPanels = currentSession.panelPagerAdapter.getPages();

            int serverCount = currentSession.getPreferences().countWampServers();
            if(serverCount != 0) {
                if (savedPanels == null) {
                    progressBar.setVisibility(View.VISIBLE);
                    panelPager.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    panelPager.setVisibility(View.VISIBLE);

                    // The saved index is clamped to the adapter: with index 5 and 3 pages the
                    // pager moves to page 2 and 2 is stored; with no pages -1 is stored and the
                    // pager is not moved.
                    int index = UserSession.getInstance(this).getCurrentIndex();
                    Log.d("*** PanelStateActivity", "Saved index: "+index);
                    if (index >= 0) {
                        if (index < panelPager.getAdapter().getCount()) {
                            panelPager.setCurrentItem(index);
                        } else {
                            if (panelPager.getAdapter().getCount() > 0)
                                panelPager.setCurrentItem(panelPager.getAdapter().getCount() - 1);
                            UserSession.getInstance(this).setCurrentIndex(panelPager.getAdapter().getCount() - 1);
                        }
                    } else panelPager.setCurrentItem(0);
                }
            }

            // Dots are cleared first because addPagerIndicators only appends.
            clearPagerIndicators();
            addPagerIndicators();
            highlightIndicator(UserSession.getInstance(this).getCurrentIndex());
        }
    }

    /**
     * Builds one tile per stored server, installs them in the session adapter, selects page 0 and
     * then starts every connection. With no servers it shows the no-connection hint, stores index
     * -1 and hides both menus.
     */
    private void initServers() {
        Log.d("*** PanelStateActivity", "Init servers");
        UserSession session = UserSession.getInstance(PanelStateActivity.this);
        int count = session.getPreferences().countWampServers();

        // 10 is only the list's initial capacity, not a limit on the server count.
        ArrayList<GridTile> pages = new ArrayList<GridTile>(10);

        if(count != 0) {
            for (int i = 0; i < count; i++) {
                Log.d("*** PanelStateActivity", "Connect: "+i);
                // Each server starts as disconnected and starting until its connection reports
                // back.
                session.setConnected(i, false);
                session.setStarting(i, true);

                pages.add(new GridTile(i, getLayoutInflater(), orientation, session.getPreferences().getServerName(i),
                        session.getPreferences().getWampServer(i), session.getPreferences().getWampPort(i),
                        session.getPreferences().getLogin(i), session.getPreferences().getPassword(i), null));

                // The session maps server i to the tile's slot; logo files and events are matched
                // by that slot, not by i.
                int slot = pages.get(i).slot;
                session.setConnectionId(i, slot);

                try {
                    String logoFile;
                    FileInputStream inputStream = null;
                    // Only the first server falls back to logo.png when its slot-specific file is
                    // missing; for any other server a missing file throws and is caught below.
                    if (i == 0) {
                        logoFile = "logo" + slot + ".png";
                        try {
                            inputStream = openFileInput(logoFile);
                        } catch (FileNotFoundException e) {
                            inputStream = openFileInput("logo.png");
                        }
                    } else {
                        logoFile = "logo" + slot + ".png";
                        inputStream = openFileInput(logoFile);
                    }

                    // The stream's file descriptor is decoded into the tile thumbnail; a tile
                    // whose logo cannot be read keeps no thumbnail and is still shown.
                    if (inputStream != null) {
                        FileDescriptor fd = inputStream.getFD();
                        Bitmap bmp = BitmapFactory.decodeFileDescriptor(fd);
                        pages.get(i).thumbnail = bmp;
                        inputStream.close();
                    }
                } catch (Throwable e) {
                    Log.e("*** PanelStateActivity", "Error when getting logo");
                }
            }

            // Tiles are installed and shown before any connection starts in the loop below.
            session.panelPagerAdapter.setPages(pages);
            panelPager.setAdapter(session.panelPagerAdapter);
            session.panelPagerAdapter.notifyDataSetChanged();

            noConnectionView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            panelPager.setVisibility(View.VISIBLE);

            UserSession.getInstance(this).setCurrentIndex(0);
            // For each server the stop flag is reset and the short timer restarted before
            // connecting; without network that server is skipped and the message is shown once per
            // server.
            for (int i = 0; i < count; i++) {
                if(Utils.isNetworkAvailable(this)) {
                    session.setStopRequested(i, false);
                    session.cancelTimer(i);
                    session.startShortTimer(i);
                    session.startConnection(i);
                } else
                    Utils.showMessageById(this, R.string.network_not_available);
            }
        } else {
            noConnectionView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            panelPager.setVisibility(View.GONE);
            UserSession.getInstance(this).setCurrentIndex(-1);
            setBalanceMenuVisible(View.GONE);
            setEngMenuVisible(View.GONE);
        }

        // With index -1 no dot matches, so none is highlighted.
        clearPagerIndicators();
        addPagerIndicators();
        highlightIndicator(UserSession.getInstance(this).getCurrentIndex());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before initLayout, since Android needs the theme set before views
        // are inflated.
        int appTheme = UserSession.getInstance(this).getPreferences().getCurrTheme();
        setTheme(appTheme);

        super.initLayout(savedInstanceState, R.layout.panel_state_activity_new);

        // A restored instance is never rebuilt: the app restarts from StartupActivity in a cleared
        // task and this instance closes.
        if (savedInstanceState != null) {
            Log.d("*** PanelStateActivity", "Restoring");
            Intent i = new Intent(this, StartupActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            return;
        }

        // Must run before the adapter below replaces the old one, or the kept pages are lost.
        if(UserSession.getInstance(this).panelPagerAdapter != null)
            savedPanels = UserSession.getInstance(this).panelPagerAdapter.getPages();

        UserSession.getInstance(this).panelPagerAdapter = new PanelPagerAdapter(getSupportFragmentManager(), getResources().getConfiguration().orientation);
        UserSession.getInstance(this).panelPagerAdapter.notifyDataSetChanged();

        serverCount = UserSession.getInstance(this).getPreferences().countWampServers();

        RelativeLayout touchLayout = (RelativeLayout) findViewById(R.id.touch_layout);
        touchLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A tap opens connection setup only while no server is configured.
                if(serverCount == 0)
                    CreateConnectionActivity.start(PanelStateActivity.this);
            }
        });

        panelPager = (ViewPager) findViewById(R.id.panelPager);
        pagerIndicator = (LinearLayout) findViewById(R.id.pagerIndicator);

        // Must be set before initPanels, which passes it to the adapter and the tiles.
        orientation = getResources().getConfiguration().orientation;
        initPanels();

        panelPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.i("*** PanelStateActivity", "Page Selected "+position);
                UserSession session = UserSession.getInstance(PanelStateActivity.this);
                // The selected page becomes the session's current index, which onResume and the
                // dots read.
                session.setCurrentIndex(position);

                User user = session.getUser(position);
                if (user != null) {
                    Log.d("*** PanelStateActivity", "User available");
                    // The engineer menu shows only for an engineer user; with no user on this page
                    // both menus are hidden.
                    setEngMenuVisible((user.role == User.Role.ENGINEER) ? View.VISIBLE : View.GONE);
                    setBalanceMenuVisible(View.VISIBLE);
                } else {
                    Log.d("*** PanelStateActivity", "User not available");
                    setEngMenuVisible(View.GONE);
                    setBalanceMenuVisible(View.GONE);
                }

                highlightIndicator(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    // Static methods

    public static void start(Context context, boolean isLoadServers) {
        Log.d("*** PanelStateActivity", "Start panel activity: "+isLoadServers);
        Intent intent = new Intent(context, PanelStateActivity.class);
        intent.putExtra("PanelStateActivity.loadServers", isLoadServers);
        context.startActivity(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        // When the UI is hidden the intent is tagged, so the next onResume reconnects every server
        // that is no longer linked.
        if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            getIntent().setAction("PanelStateActivity.already.created");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
    }

    private void showLoading(){
        Log.d("*** PanelStateActivity", "Show loading");
        panelPager.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        setEngMenuVisible(View.GONE);
        setBalanceMenuVisible(View.GONE);
    }

    @Override
    public void onUserUnavailable(int index) {
        Log.d("*** PanelStateActivity", "Error: "+index);

        // The menus are hidden only if the failing server is the page on screen.
        if(panelPager.getCurrentItem() == index){
            setEngMenuVisible(View.GONE);
            setBalanceMenuVisible(View.GONE);
        }

        if(isFinishing()) return;

        UserSession.getInstance(this).panelPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the menus for the user of server index and clears its pending flag; the flag is
     * cleared even when no user is found.
     */
    @Override
    public void onUserNeedsUpdate(int index) {
        Log.i("*** PanelStateActivity", "Show user: "+index);

        if(isFinishing()) return;

        UserSession session = UserSession.getInstance(this);
        User user = session.getUser(index);
        if(user != null) {
            session.panelPagerAdapter.notifyDataSetChanged();
            setEngMenuVisible((user.role == User.Role.ENGINEER) ? View.VISIBLE : View.GONE);
            setBalanceMenuVisible(View.VISIBLE);
        }
        session.setPending(index, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the pager or the no-connection hint by server count, clamps the current index and
        // sets the menus from its user, then rebuilds the dots.
        UserSession session = UserSession.getInstance(this);

        int count = session.getPreferences().countWampServers();
        if(count > 0){
            panelPager.setVisibility(View.VISIBLE);
            noConnectionView.setVisibility(View.GONE);
        } else{
            panelPager.setVisibility(View.GONE);
            noConnectionView.setVisibility(View.VISIBLE);
        }

        if(!isFinishing()) {
            Log.d("*** PanelStateActivity", "On Resume - notify");
            session.panelPagerAdapter.notifyDataSetChanged();
        }

        int currentIndex = UserSession.getInstance(this).getCurrentIndex();

        // Clamp examples: index -1 with 2 servers becomes 0, index 3 with 2 servers becomes 1, and
        // index 0 with no servers becomes -1.
        if(currentIndex == -1 && count > 0) {
            UserSession.getInstance(this).setCurrentIndex(0);
            currentIndex = 0;
        } else if( currentIndex >= count){
            UserSession.getInstance(this).setCurrentIndex(count-1);
            currentIndex = count-1;
        }

        User user = null;
        // Any exception from getUser leaves user null, so an index that fits no server simply
        // hides both menus.
        try {
            user = session.getUser(currentIndex);
        } catch (Exception e){}
        if(user != null){
            setEngMenuVisible((user.role == User.Role.ENGINEER) ? View.VISIBLE : View.GONE);
            setBalanceMenuVisible(View.VISIBLE);
        } else {
            setEngMenuVisible(View.GONE);
            setBalanceMenuVisible(View.GONE);
        }

        // The top layout is shown only when no server is configured.
        if(UserSession.getInstance(this).getPreferences().countWampServers() == 0)
            findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
        else findViewById(R.id.topLayout).setVisibility(View.GONE);


        clearPagerIndicators();
        addPagerIndicators();
        highlightIndicator(UserSession.getInstance(this).getCurrentIndex());


        String intentAction = getIntent().getAction();
        if(intentAction != null) {
            if (intentAction.equals("PanelStateActivity.already.created")) {
                int serverCount = session.getPreferences().countWampServers();
                for (int i = 0; i < serverCount; i++)
                    if(!session.isLinked(i))
                        session.startConnection(i);
            }
        }
        // The action is cleared so the reconnect above runs once per hidden-to-resumed cycle.
        getIntent().setAction(null);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Refreshed here, so after returning from connection setup the touch layout sees the new
        // server count.
        serverCount = UserSession.getInstance(this).getPreferences().countWampServers();
    }

    /**
     * Callback method to be invoked when new or ready events are updated.
     *
     * @param session UserSession object.
     * @param newEvents List of new events.
     * @param oldEvents List of ready events.
     */
    @Override
    public void onEventsUpdated(final UserSession session, final ArrayList<Event> newEvents, final ArrayList<Event> oldEvents) {
        session.panelPagerAdapter.notifyDataSetChanged();
        if ((newEvents == null || newEvents.isEmpty()) && (oldEvents == null || oldEvents.isEmpty()))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    Log.d("*** PanelStateActivity", "Update main");
                    ArrayList<GridTile> pages = session.panelPagerAdapter.getPages();
                    if (pages != null) {
                        for (GridTile page : pages) {
                            ArrayList<Event> myNewEvents = new ArrayList<>();
                            if(newEvents != null)
                                for (Event newEvent: newEvents) {
                                    if (newEvent.idx == page.slot) {
                                        myNewEvents.add(newEvent);
                                    }
                                }
                            if (!myNewEvents.isEmpty())
                                page.panelAdapter.setEvents(myNewEvents);

                            ArrayList<Event> myOldEvents = new ArrayList<>();
                            if(oldEvents != null)
                                for (Event oldEvent: oldEvents) {
                                    if (oldEvent.idx == page.slot) {
                                        myOldEvents.add(oldEvent);
                                    }
                                }
                            if (!myOldEvents.isEmpty())
                                page.panelAdapter.setFilteredEvents(myOldEvents);
                        }
                    }

                    // A single notify after all tiles are updated redraws the pages together.
                    session.panelPagerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        Log.d("*** PanelStateActivity", "Config changed");

        // Only a real orientation change rebuilds the pages; other configuration changes return
        // here.
        if(orientation == newConfig.orientation)
            return;
        orientation = newConfig.orientation;

        if(panelPager == null) return;
        // The update runs 100 ms later, posted on the pager, and is skipped if the activity is
        // finishing by then.
        panelPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isFinishing())
                    return;
                UserSession session = UserSession.getInstance(PanelStateActivity.this);
                if(session.panelPagerAdapter != null) {
                    session.panelPagerAdapter.setPageMode(orientation);
                    session.panelPagerAdapter.notifyDataSetChanged();
                }

                // An open panel dialog is dismissed and recreated for pendingIndex, so it is
                // rebuilt under the new configuration.
                boolean dlgVisible = false;
                if(panelDialog != null) {
                    if (panelDialog.isShowing()) {
                        dlgVisible = true;
                        panelDialog.dismiss();
                    }
                }

                if(dlgVisible) {
                    createPanelDialog(PanelStateActivity.this, pendingIndex);
                    panelDialog.show();
                }
            }
        }, 100);
    }

    @Override
    public void onBackPressed(){
        // With an empty back stack Back goes to the default handling; otherwise a top
        // quick-command, command or progress fragment is removed and the screen stays.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            int index = getSupportFragmentManager().getFragments().size() - 1;
            if(index != -1) {
                Fragment fragment = getSupportFragmentManager().getFragments().get(index);
                if( fragment instanceof QuickCommandFragment ||
                        fragment instanceof CommandExecFragment ||
                        fragment instanceof ProgressFragment){
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                } else{
                    super.onBackPressed();
                }
            }
        }
    }

    // Pager indicator methods

    private void addPagerIndicators() {
        // Dots appear only for two or more pages; with none or one the row is hidden.
        ArrayList<GridTile> pages = UserSession.getInstance(this).panelPagerAdapter.getPages();
        if(pages == null || pages.isEmpty() || pages.size() == 1)
            pagerIndicator.setVisibility(View.GONE);
        else {
            pagerIndicator.setVisibility(View.VISIBLE);

            for(int i=0;i<pages.size(); i++) {
                final View indicatorItem = new View(PanelStateActivity.this);
                // Each dot is a square of pager_indicator_item size with half that size as margin
                // on each side, so neighbouring dots are one dot width apart.
                final ViewGroup.LayoutParams params =  new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.pager_indicator_item),
                        (int)getResources().getDimension(R.dimen.pager_indicator_item));
                ((LinearLayout.LayoutParams) params).leftMargin = (int)getResources().getDimension(R.dimen.pager_indicator_item)/2;
                ((LinearLayout.LayoutParams) params).rightMargin = (int)getResources().getDimension(R.dimen.pager_indicator_item)/2;
                indicatorItem.setLayoutParams(params);
                // mutate() gives each dot its own drawable state, so tinting one dot does not
                // recolor the others.
                indicatorItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.pager_indicator_shape).mutate());
                // The tag ties the dot to its page; highlightIndicator finds the dot by this tag.
                indicatorItem.setTag("indicatorIndex" + i);
                pagerIndicator.addView(indicatorItem);
            }
        }
    }

    private void clearPagerIndicators(){
        if(pagerIndicator != null)
            pagerIndicator.removeAllViews();
    }

    private void resetIndicatorColors(){
        int count = pagerIndicator.getChildCount();
        for(int i=0; i<count; i++) {
            View child = pagerIndicator.getChildAt(i);
            UiHelper.tintViewBackground(this, child, UiHelper.getPageIndicatorColor(this, false));
        }
    }

    /**
     * All dots are reset to the unselected color, then only the dot tagged with index is tinted;
     * for index 2 that is the dot tagged indicatorIndex2, and an index without a dot leaves all
     * dots unselected.
     */
    private void highlightIndicator(int index){
        resetIndicatorColors();

        int count = pagerIndicator.getChildCount();
        for(int i=0; i<count; i++) {
            View child = pagerIndicator.getChildAt(i);
            String tag = (String) child.getTag();
            if(tag.equals("indicatorIndex" + index)){
                UiHelper.tintViewBackground(this, child, UiHelper.getPageIndicatorColor(this, true));
                break;
            }
        }
    }
}

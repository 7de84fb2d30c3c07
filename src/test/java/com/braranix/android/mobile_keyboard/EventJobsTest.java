/*
 * Drives events, photos and video through the app's screens against the server from StandIn.start,
 * and checks EventAdapter and the CSV and HTML exports directly. Before each test the session logs
 * in, opens PanelStateActivity and waits until connection 0 is up with two rows in the main list.
 * details then picks a group and opens PanelDetailsActivity on a chosen tab. An activity the app
 * starts does not run by itself: started takes the intent the shadow application recorded and
 * builds it. Results that arrive later are awaited by polling, and files are checked where the app
 * writes them.
 */
package com.braranix.android.mobile_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.braranix.android.mobile_keyboard.activity.EventsActivitySimple;
import com.braranix.android.mobile_keyboard.activity.ImageActivity;
import com.braranix.android.mobile_keyboard.activity.PanelDetailsActivity;
import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.activity.VideoActivity;
import com.braranix.android.mobile_keyboard.model.CameraLink;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import org.junit.After;
import org.videolan.libvlc.MediaPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import unnamed.CameraSource;
import unnamed.EventAdapter;
import unnamed.EventItem;
import unnamed.UiHelper;

/** Events, photos and video through the app's own screens and a fresh stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    private Application app;
    private UserSession session;
    private ActivityController<PanelStateActivity> mainScreen;
    private PanelStateActivity main;
    private int port;

    /**
     * Before each test, FileProvider roots are dropped, state is reset and a server is started
     * before the session opens. The test begins only once connection 0 is up and the main list
     * holds two rows.
     */
    @Before
    public void logIn() throws Exception {
        forgetFileRoots();
        StandIn.reset();
        port = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        mainScreen = StandIn.openLoggedIn(port);
        main = mainScreen.get();
        session = UserSession.getInstance(main);
        assertTrue(StandIn.await(() -> session.isConnected(0) && list().getCount() == 2));
    }

    /**
     * Cleans the same state as logIn, so the next test starts without this one's file roots.
     */
    @After
    public void drop() throws Exception {
        StandIn.reset();
        forgetFileRoots();
    }

    /** FileProvider keeps, across tests, the roots of the files folder of the test that shared first; each test has its own. */
    private static void forgetFileRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Looked up on each call, so it follows the view the screen holds at that moment.
     */
    private ExpandableListView list() {
        return main.findViewById(R.id.mainList);
    }

    /**
     * getChildAt counts only laid-out rows, so the child index is n minus the first visible
     * position; a row off screen passes a null view.
     */
    private static void click(AdapterView<?> list, int n) {
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
    }

    /**
     * Runs only tasks already due; the looper clock does not move.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Group 1001/group chosen on the main screen, then its detail tabs opened on page. */
    private Activity details(int group, int page) {
        // With group 0 expanded, flat row 1 is its first child and row 2 its second, so group
        // doubles as the flat row clicked; the test waits until the session's store holds that
        // output group. The main screen is then paused and stopped, and the details activity is
        // built from the recorded intent.
        list().expandGroup(0);
        idle();
        click(list(), group);
        assertTrue(await(() -> session.store != null && session.store.outputGroup.id == group));
        PanelDetailsActivity.start(main, 0, page);
        mainScreen.pause().stop();
        return started(PanelDetailsActivity.class);
    }

    private <T extends Activity> T started(Class<T> cls) {
        // The next recorded start must be cls; it is then built and set up through resume.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static boolean await(java.util.function.BooleanSupplier condition) {
        try {
            return StandIn.await(condition);
        } catch (InterruptedException e) {
            // An interrupt fails the test as an unchecked exception, so lambdas and tests need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static String toast() {
        // The app's toasts carry a custom view, so the text comes from its toast_text view; with
        // no toast this throws NullPointerException.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Entry n of the popup menu opened from anchor (filter, save, share, print / save, share, print). */
    private static void menu(Activity screen, View anchor, int n) {
        // The popup list is looked up inside the screen, so after idle the menu must be laid out
        // in the screen's window.
        anchor.performClick();
        idle();
        click(screen.findViewById(R.id.custom_menu_list_view), n);
        idle();
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File newest(File dir, String suffix) {
        File found = null;
        // >= lets a later file in the listing win a tie in modification time; listFiles returns
        // null for a missing folder, which then throws.
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(suffix) && (found == null || f.lastModified() >= found.lastModified())) found = f;
        }
        return found;
    }

    /** The events tab lists two days oldest first, filters by count, drops the filter, saves, shares and prints. */
    @Test
    public void eventsTabListsFiltersAndExports() throws Exception {
        // Group 1, tab 1: the events tab.
        Activity details = details(1, 1);
        ListView rows = details.findViewById(R.id.listview);
        // Four events over the two days; the first and last rows show the order.
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4));
        assertEquals("Hall motion", ((Event) rows.getAdapter().getItem(0)).message);
        assertEquals("Group House disarmed by user", ((Event) rows.getAdapter().getItem(3)).message);

        View popup = details.findViewById(R.id.events_popup_menu);
        // Entry 0 opens the filter; a count of 2 is applied and the remove button appears.
        menu(details, popup, 0);
        ((TextView) details.findViewById(R.id.maxCountEventsEditText)).setText("2");
        details.findViewById(R.id.proceedeButton).performClick();
        View remove = details.findViewById(R.id.removeFilter);
        assertTrue(await(() -> remove.getVisibility() == View.VISIBLE && rows.getAdapter().getCount() == 2));
        // The caption ends with the shown count and the maximum.
        assertTrue(((TextView) details.findViewById(R.id.filter_text)).getText().toString().endsWith(" 2 (max. 2)"));
        remove.performClick();
        // Removing the filter brings back all four rows and the default caption.
        assertTrue(await(() -> rows.getAdapter().getCount() == 4 && remove.getVisibility() == View.GONE));
        assertEquals(app.getString(R.string.last_two_days), ((TextView) details.findViewById(R.id.filter_text)).getText());

        // Saving needs the storage permission, granted up front so no request dialog appears.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(details, popup, 1);
        // The CSV goes to the app's external downloads folder and ends with the last row and CRLF;
        // one notification announces it.
        File csv = newest(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".csv");
        assertTrue(text(csv).endsWith("\"Group House disarmed by user\"\r\n"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

        menu(details, popup, 2);
        // Share starts a chooser wrapping the send intent, whose stream is a content URI from the
        // app's FileProvider.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.braranix.android.mobile_keyboard.fileprovider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith(".csv"));

        menu(details, popup, 3);
        // Print writes an HTML report to the public downloads folder, headed by the object and
        // group.
        File html = newest(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".html");
        assertTrue(text(html).contains("<p>Object 1001, Group 1 House</p>"));
        WebView page = ReflectionHelpers.getStaticField(Utils.class, "printView");
        // the page has loaded (the host's WebView loads nothing): the report goes to the print service
        ((ShadowWebView) Shadow.extract(page)).getWebViewClient().onPageFinished(page, null);
        // Once the page has finished, Utils drops its print view.
        assertNull(ReflectionHelpers.getStaticField(Utils.class, "printView"));

        // a filter that finds nothing leaves nothing from the earlier list to save
        long day = 24 * 3600 * 1000L;
        session.getPreferences().setDateFrom(System.currentTimeMillis() - 10 * day).setDateTo(System.currentTimeMillis() - 9 * day);
        menu(details, popup, 0);
        details.findViewById(R.id.proceedeButton).performClick();
        // The empty result hides the list while the filter stays set.
        assertTrue(await(() -> remove.getVisibility() == View.VISIBLE && rows.getVisibility() == View.GONE));
        // Old CSV files are deleted so newest finds the one saved now.
        for (File f : csv.getParentFile().listFiles()) f.delete();
        menu(details, popup, 1);
        // The new CSV holds none of the earlier rows.
        assertFalse(text(newest(csv.getParentFile(), ".csv")).contains("Group House"));
    }

    /** EventsActivitySimple, which no screen opens, lists the same two days when started by explicit intent. */
    @Test
    public void eventsActivitySimpleListsTheSameTwoDaysByExplicitIntent() {
        // details leaves group 1 of object 1001 chosen, which the simple screen then lists.
        details(1, 0);
        Activity simple = Robolectric.buildActivity(EventsActivitySimple.class,
                new Intent(app, EventsActivitySimple.class).putExtra("ConnectivityService.extra_index", 0)).setup().get();
        ListView rows = simple.findViewById(R.id.listview);
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4));
        assertEquals("Group House disarmed by user", ((Event) rows.getAdapter().getItem(3)).message);
        // The title shows the object and the group on two lines.
        assertEquals("Object 1001\nGroup 1", ((TextView) simple.findViewById(R.id.objectTitle)).getText().toString());
        // a later load with no events leaves nothing for save, share and print
        ((EventsActivitySimple) simple).onEventsLoaded(new ArrayList<Event>());
        assertEquals(0, rows.getAdapter().getCount());
    }

    /** The events screen on a 411 x 860 dp screen, 2.6 by 5.4 inches (5.96 across), started as the app starts: past 5.5 inches the time buttons take the larger text. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h860dp")
    public void timeButtonsTakeLargerTextPastFiveAndAHalfInches() {
        ReflectionHelpers.setStaticField(unnamed.ScreenUtils.class, "sizeClass", 16);
        // StartupActivity is only created, as when the app starts, before the events screen is
        // opened.
        Robolectric.buildActivity(com.braranix.android.mobile_keyboard.activity.StartupActivity.class).create();
        Activity simple = Robolectric.buildActivity(EventsActivitySimple.class,
                new Intent(app, EventsActivitySimple.class).putExtra("ConnectivityService.extra_index", 0)).setup().get();
        // Text sizes are floats; a delta of 0.01 allows for rounding.
        assertEquals(app.getResources().getDimension(R.dimen.time_button_text_size_tablet),
                ((TextView) simple.findViewById(R.id.from_time_text)).getTextSize(), 0.01f);
        ReflectionHelpers.setStaticField(unnamed.ScreenUtils.class, "sizeClass", 16);
    }

    /** A live event shows on the badge and in its list, in its colour; clear is refused offline, then clears. */
    @Test
    public void newEventsBadgeListAndClear() throws Exception {
        Activity details = details(1, 0);
        View badge = details.findViewById(R.id.event_layout);
        // The badge starts hidden while there are no new events.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        Utils.sendCommand(0, details, 49, "1001", 1, 0, "Arm", null);
        // After the command the badge appears with a count of 1.
        assertTrue(await(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals("1", ((TextView) details.findViewById(R.id.event_text)).getText());

        badge.performClick();
        idle();
        // The list sits inside the notifications fragment that the badge opens.
        ListView rows = details.findViewById(R.id.root_notifications_fragment).findViewById(R.id.listview);
        assertEquals(1, rows.getCount());
        View dot = rows.getChildAt(0).findViewById(R.id.event_circle_icon);
        // The event's dot takes green_event.
        assertEquals(app.getColor(R.color.green_event), ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor());
        // The event is also saved to a file in Utils.eventDir named from the panel id.
        File saved = new File(Utils.eventDir, "event_" + session.getPreferences().getPanelId(0) + "_user.dat");
        assertTrue(saved.exists());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View export = details.findViewById(R.id.export);
        // The export menu's entries are save, share and print, so entry 0 saves.
        menu(details, export, 0);
        String csv = text(newest(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".csv"));
        // The CSV starts with its header; the row has object 1001, group 1, an empty zone and
        // Armed.
        assertTrue(csv.startsWith("\"Date\",\"Object\",\"Group\",") && csv.contains(",\"1001\",\"1\",\"\",\"Armed\","));
        menu(details, export, 1);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share sends the file as text/csv.
        assertEquals("text/csv", send.getType());

        // While offline, clear is refused with remove_events_err and the event stays.
        session.setConnected(0, false);
        details.findViewById(R.id.clearButton).performClick();
        assertEquals(app.getString(R.string.remove_events_err), toast());
        assertEquals(1, session.getHolder(0).getCount());
        session.setConnected(0, true);
        // Online, clear empties the holder, hides the badge and deletes the saved file.
        details.findViewById(R.id.clearButton).performClick();
        assertEquals(0, session.getHolder(0).getCount());
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(saved.exists());
    }

    /** New events on the main screen: an event that comes while the list is open rebuilds the pages; Clear empties the badge shown then. */
    @Test
    public void mainScreenBadgeAfterClear() throws Exception {
        // The same command is sent from the main screen.
        Utils.sendCommand(0, main, 49, "1001", 1, 0, "Arm", null);
        assertTrue(await(() -> main.findViewById(R.id.event_layout).getVisibility() == View.VISIBLE));
        // The list is opened before the second event, so that event arrives while the list is
        // showing.
        main.findViewById(R.id.event_layout).performClick();
        idle();
        Utils.sendCommand(0, main, 49, "1001", 2, 0, "Arm", null);
        assertTrue(await(() -> "2".equals(((TextView) main.findViewById(R.id.event_text)).getText().toString())));
        // Clear on the main screen empties the holder, and the badge then leaves the visible
        // state.
        main.findViewById(R.id.clearButton).performClick();
        assertEquals(0, session.getHolder(0).getCount());
        assertTrue(await(() -> main.findViewById(R.id.event_layout).getVisibility() != View.VISIBLE));
    }

    /** The Photo command's snapshot is offered, downloaded over HTTP, shown and zoomed by a double tap. */
    @Test
    public void commandSnapshotIsDownloadedShownAndZoomed() throws Exception {
        Activity details = details(1, 0);
        // Photo (22), camera 1, as the commands tab sends it (its panel is left out: with the
        // stand-in's instant reply it can be removed before its progress panel is added)
        Utils.sendCommand(0, details, 22, "1001", 1, 1, "Photo", null);
        // The snapshot is offered in a dialog; confirming it starts ImageActivity.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        ImageActivity image = started(ImageActivity.class);
        ImageView view = image.findViewById(R.id.image);
        // The picture loads later, so its drawable is awaited.
        assertTrue(await(() -> view.getDrawable() != null));
        float[] fit = new float[9];
        // The matrix after fitting is the reference for the zoom.
        view.getImageMatrix().getValues(fit);

        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point, each a 20 ms down-up pair, make a double tap.
        for (long at : new long[]{t, t + 100}) {
            image.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        // Two seconds of looper time let the zoom finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        float[] zoomed = new float[9];
        view.getImageMatrix().getValues(zoomed);
        // The zoom at least doubles the fitted scale.
        assertTrue(zoomed[Matrix.MSCALE_X] > fit[Matrix.MSCALE_X] * 2);
    }

    /** The photo event of the events tab opens its picture; an address the server has no picture for fails. */
    @Test
    public void eventPhotoOpensAndBadAddressFails() {
        // Group 2's events tab has two rows; row 1 carries a photo.
        Activity details = details(2, 1);
        ListView rows = details.findViewById(R.id.listview);
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2));
        click(rows, 1);
        ImageActivity image = started(ImageActivity.class);
        // The picture the server holds for that event loads into the image view.
        assertTrue(await(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null));

        // The server has no picture at this address, so download_fail is toasted.
        Robolectric.buildActivity(ImageActivity.class, new Intent(app, ImageActivity.class)
                .putExtra("ImageActivity.ExtraUrl", "http://127.0.0.1:" + (port + 1) + "/snapshot/99.png")).setup();
        assertTrue(await(() -> ShadowToast.getLatestToast() != null
                && toast().equals(app.getString(R.string.download_fail))));
    }

    /** A camera linked to the group fills the video tab; its tile plays the camera's address. */
    @Test
    public void videoTabPlaysLinkedCamera() {
        String url = "rtsp://127.0.0.1:554/cam1";
        // The camera is added before its link, and the link names the camera by its CameraSource
        // label.
        session.addCamera(new CameraSource("Garage cam", url, "", "", "", "", "", "", "", "", "", "",
                false, false, 0, 0, 0, 0));
        // A GROUP link for object 1001, group 1 ties the camera to the group that details(1, ...)
        // shows.
        session.addLink(new CameraLink(session.getConnectionId(0), "Garage cam", CameraLink.LinkType.GROUP, "1001",
                1, 0, "", "House"));
        // Tab 7 is the video tab.
        Activity details = details(1, 7);
        AdapterView<?> grid = details.findViewById(R.id.grid);
        assertTrue(await(() -> grid.getAdapter() != null && grid.getCount() == 1));
        click(grid, 0);
        VideoActivity video = started(VideoActivity.class);
        // The tile passes the camera's address in the ***VideoActivity.url extra.
        assertEquals(url, video.getIntent().getStringExtra("***VideoActivity.url"));
        assertEquals("Garage cam", ((TextView) video.findViewById(R.id.name)).getText());
        // Running due tasks lets the player start.
        idle();
        assertEquals(View.GONE, video.findViewById(R.id.error_text).getVisibility());
        // The player's media holds the address as a URI.
        MediaPlayer player = ReflectionHelpers.getField(video, "player");
        assertTrue(player.isPlaying());
        assertEquals(Uri.parse(url), ReflectionHelpers.getField(player.getMedia(), "uri"));
    }

    /** A stream that fails shows the cell's error text; a refresh drops an unlinked camera and releases the old players. */
    @Test
    public void videoGridShowsFailedStreamAndRefreshDropsUnlinkedCamera() {
        session.addCamera(new CameraSource("Garage cam", "rtsp://127.0.0.1:554/cam1", "", "", "", "", "", "", "", "", "", "",
                false, false, 0, 0, 0, 0));
        // Porch cam's address is only a path, and its cell shows the error text below.
        session.addCamera(new CameraSource("Porch cam", "/cam2", "", "", "", "", "", "", "", "", "", "",
                false, false, 0, 0, 0, 0));
        CameraLink porch = new CameraLink(session.getConnectionId(0), "Porch cam", CameraLink.LinkType.GROUP, "1001", 1, 0, "", "House");
        session.addLink(new CameraLink(session.getConnectionId(0), "Garage cam", CameraLink.LinkType.GROUP, "1001", 1, 0, "", "House"));
        session.addLink(porch);
        Activity details = details(1, 7);
        AdapterView<?> grid = details.findViewById(R.id.grid);
        // Both cells must be laid out before their surfaces are set.
        assertTrue(await(() -> grid.getAdapter() != null && grid.getCount() == 2 && grid.getChildCount() == 2));
        for (int i = 0; i < 2; i++) {  // the surfaces appear, as when a device draws them
            ((android.view.TextureView) grid.getChildAt(i).findViewById(R.id.video_view)).setSurfaceTexture(new android.graphics.SurfaceTexture(0));
        }
        ((android.widget.BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        // players holds one player per cell, in grid order.
        java.util.List<MediaPlayer> players = ReflectionHelpers.getField(grid.getAdapter(), "players");
        MediaPlayer garage = players.get(0);
        assertTrue(await(() -> garage != null && garage.isPlaying()
                && grid.getChildAt(1).findViewById(R.id.error_text).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.error_text).getVisibility());

        // Without the Porch link, a refresh through the connection button leaves only Garage cam;
        // the button is enabled again when the refresh ends.
        session.removeLink(porch);
        details.findViewById(R.id.connection).performClick();
        assertTrue(await(() -> grid.getCount() == 1 && details.findViewById(R.id.connection).isEnabled()));
        assertEquals("Garage cam", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText());
        // The refresh released the old Garage player, which stops playing.
        assertFalse(garage.isPlaying());
    }

    /** The events tab's filter: a count outside 1..300, empty or no number is refused; an end not set stays open; a start after the end and an end before the start are clamped with wrong_date. */
    @Test
    public void filterRefusesCountOutsideRangeAndClampsStartAfterEnd() {
        Activity details = details(1, 1);
        ListView rows = details.findViewById(R.id.listview);
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4));
        // Taken before the filter opens, as the lower bound for the clamped start.
        long opened = System.currentTimeMillis();
        menu(details, details.findViewById(R.id.events_popup_menu), 0);
        TextView count = details.findViewById(R.id.maxCountEventsEditText);
        View ok = details.findViewById(R.id.proceedeButton);
        // 0 and 301 lie outside 1 to 300, and empty and ten are not numbers. Each is refused with
        // count_error and the filter stays open.
        for (String refused : new String[]{"0", "301", "", "ten"}) {
            count.setText(refused);
            ok.performClick();
            assertEquals(app.getString(R.string.count_error), toast());
            assertTrue(ok.isShown());
        }
        // Refused counts leave the stored count at 100.
        assertEquals(100, session.getPreferences().getFilterEventCount());

        assertEquals(0, session.getPreferences().getDateTo()); // no end set: the end shown (now) stays open
        // A start a year ahead is after the open end, which is now, so it is clamped to now with
        // wrong_date.
        pickDate(details, R.id.fromDateText, 1);
        assertEquals(app.getString(R.string.wrong_date), toast());
        long end = session.getPreferences().getDateFrom();
        assertTrue(end >= opened && end <= System.currentTimeMillis());
        // The end stays open.
        assertEquals(0, session.getPreferences().getDateTo());
        ShadowToast.reset();
        // An end two years back is before the start, so the end is set to the start.
        pickDate(details, R.id.toDateText, -2);
        assertEquals(app.getString(R.string.wrong_date), toast());
        assertEquals(end, session.getPreferences().getDateTo());

        count.setText("1");
        ok.performClick();
        TextView caption = details.findViewById(R.id.filter_text);
        // The clamped window holds no events, so the caption shows 0 with max. 1.
        assertTrue(await(() -> caption.getText().toString().endsWith(": 0 (max. 1)")));
        assertEquals(1, session.getPreferences().getFilterEventCount());
    }

    /** Picks, in the filter's date picker opened from label, the same day years later (or earlier). */
    private static void pickDate(Activity screen, int label, int years) {
        // The label opens the picker; the month and day are kept and only the year moves.
        screen.findViewById(label).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker date = picker.getDatePicker();
        picker.updateDate(date.getYear() + years, date.getMonth(), date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** EventsActivitySimple's filter: a count outside 1..300 is refused, a start after the end is not saved. */
    @Test
    public void eventsActivitySimpleRefusesCountOutsideRangeAndStartAfterEnd() {
        details(1, 0);
        Activity simple = Robolectric.buildActivity(EventsActivitySimple.class,
                new Intent(app, EventsActivitySimple.class).putExtra("ConnectivityService.extra_index", 0)).setup().get();
        // The magnifier opens the filter dialog.
        simple.findViewById(R.id.magnifier).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // Both counts are refused and the dialog stays open.
        for (String refused : new String[]{"0", "301"}) {
            ((TextView) filter.findViewById(R.id.count)).setText(refused);
            filter.findViewById(R.id.confirmButton).performClick();
            assertEquals(app.getString(R.string.count_error), toast());
            assertTrue(filter.isShowing());
        }
        // From opens a date and time picker; a start a year ahead is refused and the picker stays
        // open.
        filter.findViewById(R.id.from).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        DatePicker date = picker.findViewById(R.id.date_time_picker_date);
        date.updateDate(date.getYear() + 1, date.getMonth(), date.getDayOfMonth());
        picker.findViewById(R.id.SetDateTime).performClick();
        assertEquals(app.getString(R.string.wrong_date), toast());
        assertTrue(picker.isShowing());
        // The start is not saved and stays 0.
        assertEquals(0, session.getPreferences().getDateFrom());
    }

    /**
     * Builds an event with a fixed date text so the export checks can spell out whole rows.
     */
    private static Event event(String panel, int group, int zone, int type, String kind, String message) {
        Event e = new Event();
        e.pannel = panel;
        e.group = group;
        e.zone = zone;
        e.type = type;
        e.msgType = kind;
        e.message = message;
        e.date = "12.12.2026 10:00:00";
        return e;
    }

    /** Each event dot takes the colour of its type's colour id (0-5, other ids blue, unknown types grey), each row its own. */
    @Test
    public void eventDotsTakeTheirTypesColourEachRowItsOwn() {
        // Types 100 to 106 get colour ids 0 to 5 and 9; one more event uses type 999, which has no
        // entry.
        int[] colourIds = {0, 1, 2, 3, 4, 5, 9};
        ArrayList<EventItem> types = new ArrayList<>();
        ArrayList<Event> events = new ArrayList<>();
        for (int i = 0; i < colourIds.length; i++) {
            EventItem type = new EventItem();
            type.eventType = 100 + i;
            type.colorType = colourIds[i];
            types.add(type);
            events.add(event("1001", 1, i, 100 + i, "T" + i, "m"));
        }
        events.add(event("1001", 1, 1, 999, "unknown", "m"));
        // The types are given to connection 0, the connection the adapter is built for.
        session.setItemList(0, types);
        EventAdapter adapter = new EventAdapter(LayoutInflater.from(main), false, false, session.getConnectionId(0), 0);
        adapter.setEvents(events);
        ViewGroup parent = new FrameLayout(main);
        View[] rows = new View[events.size()];
        // Each row is made with no view to recycle, so its colour cannot come from another row.
        for (int i = 0; i < rows.length; i++) rows[i] = adapter.getView(i, null, parent);
        // Expected colours: id 0 blue_event, 1 green_event, 2 red_event, 3 yellow_event, 4 the
        // theme's greyEventBg, 5 black, 9 blue, and grey_event for the unknown type.
        int[] expected = {app.getColor(R.color.blue_event), app.getColor(R.color.green_event),
                app.getColor(R.color.red_event), app.getColor(R.color.yellow_event),
                UiHelper.getThemeColor(main, R.attr.greyEventBg), app.getColor(R.color.black),
                app.getColor(R.color.blue), app.getColor(R.color.grey_event)};
        for (int i = 0; i < rows.length; i++) {
            GradientDrawable dot = (GradientDrawable) rows[i].findViewById(R.id.event_circle_icon).getBackground();
            assertEquals("row " + i, expected[i], dot.getColor().getDefaultColor());
        }
    }

    /** CSV: quoted cells, quotes doubled, &quo as a quote, no zone as empty; the object and group columns as asked. */
    @Test
    public void csvHoldsTheEventsWithTheAskedColumns() throws Exception {
        ArrayList<Event> events = new ArrayList<>();
        // Zone -1 gives an empty cell; &quo becomes a quote, and every quote inside a cell is
        // doubled.
        events.add(event("1001", 2, -1, 3, "Armed", "Say &quohi&quo, \"x\""));
        events.add(event("2002", 1, 4, 1, "Alarm", "Heat"));
        // Cells are quoted and rows end with CRLF; with the first flag set, the Object and Group
        // columns both appear.
        assertEquals("\"Date\",\"Object\",\"Group\",\"Zone\",\"Event\",\"Message\"\r\n"
                + "\"12.12.2026 10:00:00\",\"1001\",\"2\",\"\",\"Armed\",\"Say \"\"hi\"\", \"\"x\"\"\"\r\n"
                + "\"12.12.2026 10:00:00\",\"2002\",\"1\",\"4\",\"Alarm\",\"Heat\"\r\n",
                text(new File(Utils.exportEventsToCsv(main, events, true, false))));
        // With only the second flag set, Group appears without Object; an empty list gives just
        // the header.
        assertEquals("\"Date\",\"Group\",\"Zone\",\"Event\",\"Message\"\r\n",
                text(new File(Utils.exportEventsToCsv(main, new ArrayList<>(), false, true))));
        // With neither flag set, neither column appears.
        assertEquals("\"Date\",\"Zone\",\"Event\",\"Message\"\r\n"
                + "\"12.12.2026 10:00:00\",\"4\",\"Alarm\",\"Heat\"\r\n",
                text(new File(Utils.exportEventsToCsv(main, new ArrayList<>(events.subList(1, 2)), false, false))));
        // A null list writes no file and returns null.
        assertNull(Utils.exportEventsToCsv(main, null, false, false));
    }

    /** HTML: the object line and period only when given, else an object column; every text cell escaped. */
    @Test
    public void htmlReportHoldsObjectPeriodAndEscapedRows() throws Exception {
        ArrayList<Event> events = new ArrayList<>();
        events.add(event("1001", 2, -1, 3, "Armed", "<b>&quoA&quo & B</b>"));
        File file = new File(main.getCacheDir(), "r.html");
        // With no object, the object column shows panel/group as 1001/2 and no <p> lines are
        // written.
        Utils.buildEventsHtml(main, events, file.getPath(), null, 0, null, null, null);
        String html = text(file);
        // &quo becomes &quot;, and <, > and & are escaped in the message.
        assertTrue(html.contains("<tr><th>Date</th><th>Object</th><th>Zone</th><th>Event</th><th>Message</th></tr>"
                + "<tr><td>12.12.2026 10:00:00</td><td>1001/2</td><td></td><td>Armed</td>"
                + "<td>&lt;b&gt;&quot;A&quot; &amp; B&lt;/b&gt;</td></tr></table>"));
        assertFalse(html.contains("<p>"));

        // From time 0 to one day (86,400,000 ms) later.
        java.util.Date from = new java.util.Date(0), to = new java.util.Date(86400000L);
        Utils.buildEventsHtml(main, events, file.getPath(), "1001", 2, "Ga&quorage&quo", from, to);
        html = text(file);
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance();
        // The object line carries the group name, escaped the same way; the period uses the
        // default date-time format.
        assertTrue(html.contains("<p>Object 1001, Group 2 Ga&quot;rage&quot;</p><p>From "
                + format.format(from) + " to " + format.format(to) + "</p>"));
        // With an object given, the Object column is dropped.
        assertTrue(html.contains("<tr><th>Date</th><th>Zone</th>"));
    }
}

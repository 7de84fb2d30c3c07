package com.braranix.android.mobile_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.braranix.android.mobile_keyboard.activity.BaseActivity;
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

import unnamed.CameraSource;

/** Jobs J19 to J22 of issue 15 (events, photos, video) through the app's own screens and a fresh stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    private Application app;
    private UserSession session;
    private ActivityController<PanelStateActivity> mainScreen;
    private PanelStateActivity main;
    private int port;

    @Before
    public void logIn() throws Exception {
        ReflectionHelpers.setStaticField(UserSession.class, "instance", null);
        port = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("mobileKeyboard", 0).edit()
                .putString("pref_servers_url", "http://127.0.0.1:" + (port + 1) + "/servers.dat").commit();
        UserSession.getInstance(app).addServer("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        // as at a start with the connection stored: the first screen makes the session
        ReflectionHelpers.setStaticField(UserSession.class, "instance", null);
        mainScreen = Robolectric.buildActivity(PanelStateActivity.class, new Intent(app, PanelStateActivity.class)
                .putExtra("PanelStateActivity.loadServers", true)).setup();
        main = mainScreen.get();
        session = UserSession.getInstance(main);
        assertTrue(StandIn.await(() -> session.isConnected(0) && list().getCount() == 2));
    }

    @After
    public void drop() {
        session.stopConnection(0);
        ReflectionHelpers.setStaticField(UserSession.class, "instance", null);
        PanelDetailsActivity.isOpen = false;
        BaseActivity.isActive = false;
    }

    private ExpandableListView list() {
        return main.findViewById(R.id.mainList);
    }

    private static void click(AdapterView<?> list, int n) {
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Group 1001/group chosen on the main screen, then its detail tabs opened on page. */
    private Activity details(int group, int page) {
        list().expandGroup(0);
        idle();
        click(list(), group);
        assertTrue(await(() -> session.store != null && session.store.outputGroup.id == group));
        PanelDetailsActivity.start(main, 0, page);
        mainScreen.pause().stop();
        return started(PanelDetailsActivity.class);
    }

    private <T extends Activity> T started(Class<T> cls) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static boolean await(java.util.function.BooleanSupplier condition) {
        try {
            return StandIn.await(condition);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Entry n of the popup menu opened from anchor (filter, save, share, print / save, share, print). */
    private static void menu(Activity screen, View anchor, int n) {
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
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(suffix) && (found == null || f.lastModified() >= found.lastModified())) found = f;
        }
        return found;
    }

    /** J19: the events tab lists two days oldest first, filters by count, drops the filter, saves, shares and prints. */
    @Test
    public void j19_eventsTabListsFiltersAndExports() throws Exception {
        Activity details = details(1, 1);
        ListView rows = details.findViewById(R.id.listview);
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4));
        assertEquals("Hall motion", ((Event) rows.getAdapter().getItem(0)).message);
        assertEquals("Group House disarmed by user", ((Event) rows.getAdapter().getItem(3)).message);

        View popup = details.findViewById(R.id.events_popup_menu);
        menu(details, popup, 0);
        ((TextView) details.findViewById(R.id.maxCountEventsEditText)).setText("2");
        details.findViewById(R.id.proceedeButton).performClick();
        View remove = details.findViewById(R.id.removeFilter);
        assertTrue(await(() -> remove.getVisibility() == View.VISIBLE && rows.getAdapter().getCount() == 2));
        assertTrue(((TextView) details.findViewById(R.id.filter_text)).getText().toString().endsWith(" 2 (max. 2)"));
        remove.performClick();
        assertTrue(await(() -> rows.getAdapter().getCount() == 4 && remove.getVisibility() == View.GONE));
        assertEquals(app.getString(R.string.last_two_days), ((TextView) details.findViewById(R.id.filter_text)).getText());

        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(details, popup, 1);
        File csv = newest(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".csv");
        assertTrue(text(csv).endsWith("\"Group House disarmed by user\"\r\n"));
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).size());

        menu(details, popup, 2);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.braranix.android.mobile_keyboard.fileprovider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith(".csv"));

        menu(details, popup, 3);
        File html = newest(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".html");
        assertTrue(text(html).contains("<p>Object 1001, Group 1 House</p>"));
        WebView page = ReflectionHelpers.getStaticField(Utils.class, "printView");
        // the page has loaded (the host's WebView loads nothing): the report goes to the print service
        ((ShadowWebView) Shadow.extract(page)).getWebViewClient().onPageFinished(page, null);
        assertNull(ReflectionHelpers.getStaticField(Utils.class, "printView"));
    }

    /** J19: EventsActivitySimple, which no screen opens, lists the same two days when started by explicit intent. */
    @Test
    public void j19_eventsActivitySimpleByExplicitIntent() {
        details(1, 0);
        Activity simple = Robolectric.buildActivity(EventsActivitySimple.class,
                new Intent(app, EventsActivitySimple.class).putExtra("ConnectivityService.extra_index", 0)).setup().get();
        ListView rows = simple.findViewById(R.id.listview);
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4));
        assertEquals("Group House disarmed by user", ((Event) rows.getAdapter().getItem(3)).message);
        assertEquals("Object 1001\nGroup 1", ((TextView) simple.findViewById(R.id.objectTitle)).getText().toString());
    }

    /** J20: a live event shows on the badge and in its list, in its colour; clear is refused offline, then clears. */
    @Test
    public void j20_newEventsBadgeListAndClear() throws Exception {
        Activity details = details(1, 0);
        View badge = details.findViewById(R.id.event_layout);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        Utils.sendCommand(0, details, 49, "1001", 1, 0, "Arm", null);
        assertTrue(await(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals("1", ((TextView) details.findViewById(R.id.event_text)).getText());

        badge.performClick();
        idle();
        ListView rows = details.findViewById(R.id.root_notifications_fragment).findViewById(R.id.listview);
        assertEquals(1, rows.getCount());
        View dot = rows.getChildAt(0).findViewById(R.id.event_circle_icon);
        assertEquals(app.getColor(R.color.green_event), ((GradientDrawable) dot.getBackground()).getColor().getDefaultColor());
        File saved = new File(Utils.mkDir, "event_" + session.getPreferences().getPanelId(0) + "_user.dat");
        assertTrue(saved.exists());

        session.setConnected(0, false);
        details.findViewById(R.id.clearButton).performClick();
        assertEquals(app.getString(R.string.remove_events_err), toast());
        assertEquals(1, session.getHolder(0).getCount());
        session.setConnected(0, true);
        details.findViewById(R.id.clearButton).performClick();
        assertEquals(0, session.getHolder(0).getCount());
        assertEquals(View.GONE, badge.getVisibility());
        assertFalse(saved.exists());
    }

    /** J21: the Photo command's snapshot is offered, downloaded over HTTP, shown and zoomed by a double tap. */
    @Test
    public void j21_commandSnapshotIsDownloadedShownAndZoomed() throws Exception {
        Activity details = details(1, 0);
        // the Photo command (22) of camera 1, as the commands tab sends it
        Utils.sendCommand(0, details, 22, "1001", 1, 1, "Photo", null);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        ImageActivity image = started(ImageActivity.class);
        ImageView view = image.findViewById(R.id.image);
        assertTrue(await(() -> view.getDrawable() != null));
        float[] fit = new float[9];
        view.getImageMatrix().getValues(fit);

        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            image.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        float[] zoomed = new float[9];
        view.getImageMatrix().getValues(zoomed);
        assertTrue(zoomed[Matrix.MSCALE_X] > fit[Matrix.MSCALE_X] * 2);
    }

    /** J21: the photo event of the events tab opens its picture; an address the server has no picture for fails. */
    @Test
    public void j21_eventPhotoOpensAndBadAddressFails() {
        Activity details = details(2, 1);
        ListView rows = details.findViewById(R.id.listview);
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2));
        click(rows, 1);
        ImageActivity image = started(ImageActivity.class);
        assertTrue(await(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null));

        Robolectric.buildActivity(ImageActivity.class, new Intent(app, ImageActivity.class)
                .putExtra("ImageActivity.ExtraUrl", "http://127.0.0.1:" + (port + 1) + "/snapshot/99.png")).setup();
        assertTrue(await(() -> ShadowToast.getLatestToast() != null
                && toast().equals(app.getString(R.string.download_fail))));
    }

    /** J22: a camera linked to the group fills the video tab; its tile plays the camera's address. */
    @Test
    public void j22_videoTabPlaysLinkedCamera() {
        String url = "rtsp://127.0.0.1:554/cam1";
        session.addItem(new CameraSource("Garage cam", url, "", "", "", "", "", "", "", "", "", "",
                false, false, 0, 0, 0, 0));
        session.addLink(new CameraLink(session.getConnectionId(0), "Garage cam", CameraLink.LinkType.GROUP, "1001",
                1, 0, "", "House"));
        Activity details = details(1, 7);
        AdapterView<?> grid = details.findViewById(R.id.grid);
        assertTrue(await(() -> grid.getAdapter() != null && grid.getCount() == 1));
        click(grid, 0);
        VideoActivity video = started(VideoActivity.class);
        assertEquals(url, video.getIntent().getStringExtra("***VideoActivity.url"));
        assertEquals("Garage cam", ((TextView) video.findViewById(R.id.name)).getText());
        idle();
        assertEquals(View.GONE, video.findViewById(R.id.error_text).getVisibility());
        MediaPlayer player = ReflectionHelpers.getField(video, "player");
        assertTrue(player.isPlaying());
        assertEquals(Uri.parse(url), ReflectionHelpers.getField(player.getMedia(), "uri"));
    }
}

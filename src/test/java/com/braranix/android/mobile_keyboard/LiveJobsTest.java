/*
 * Robolectric tests that connect the app to the server started by StandIn.start, push panel
 * events, command results and error replies to an open screen, and check the toasts, dialogs,
 * event holders and connection icons that result. The UserSession singleton is shared by every
 * test, so setUp and tearDown reset StandIn, and tearDown destroys every controller in opened,
 * drops all connections and stops the server on port. Tests wait on asynchronous effects with
 * StandIn.await or by idling the main looper. Other tests cover reconnection after a server
 * restart, the watchdog that tells a silent server from no internet, and the boot, locale and
 * notification-cancel receivers.
 */
package com.braranix.android.mobile_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.activity.HelpActivity;
import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.activity.SettingsActivitySlide;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.receiver.CancelNotificationReciever;
import com.braranix.android.mobile_keyboard.receiver.CommandReceiver;
import com.braranix.android.mobile_keyboard.receiver.EventReceiver;
import com.braranix.android.mobile_keyboard.receiver.GcmKeepAliveBroadcast;
import com.braranix.android.mobile_keyboard.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.FilterData;

/** Live events and command results on an open screen, and connection supervision. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    /**
     * Application context from Robolectric; it is the key for the UserSession singleton and for
     * the shared preferences the watchdog test rewrites.
     */
    private Context app;
    /**
     * Stays zero in tests that start no server, such as the watchdog test, so tearDown only calls
     * shutdown for a port that was really opened.
     */
    private int port;
    /**
     * Every activity controller a test creates goes here, including those made inside
     * PushJobsTest.connect, which receives this list, so tearDown can destroy them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // StandIn.reset is called here and again in tearDown, so each test starts from the same
        // StandIn state whatever the previous test left.
        StandIn.reset();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : opened) {
            // A controller destroyed by its test is skipped. After recreate, get() returns the
            // rebuilt activity, so that one is destroyed too.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // The session outlives the test, so its connections are dropped before the server on port
        // is shut down.
        UserSession.getInstance(app).disconnectAll();
        if (port != 0) standin.Server.shutdown(port);
        StandIn.reset();
    }

    /**
     * ids and values are parallel lists: the group's position in ids picks its armed value. For
     * example, if ids were [1, 2] and values [0, 1], group 2 would give 1. Returns -1 when no
     * device of user 0 has this panel name.
     */
    private static int armed(UserSession session, String panel, int group) {
        for (FilterData d : session.getUser(0).devices) {
            if (d.name.equals(panel)) return d.values.get(d.ids.indexOf(group));
        }
        return -1;
    }

    private static String toastText() {
        // Reads the app's custom toast layout. It would fail with no toast shown, so callers first
        // wait for getLatestToast to be non-null.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private boolean toasted(int text) {
        // Scans every toast shown so far rather than only the latest, so a later toast does not
        // hide the one being looked for. Toasts without a custom view are skipped.
        for (android.widget.Toast t : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView v = t.getView() == null ? null : t.getView().findViewById(R.id.toast_text);
            if (v != null && v.getText().toString().equals(app.getString(text))) return true;
        }
        return false;
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so an await on this passes only while a dialog is
        // actually up.
        return (d != null && d.isShowing()) ? d : null;
    }

    /** The connection icon of page 0 of the main screen shows the theme's icon for this attribute. */
    private static boolean icon(Activity main, int attr) {
        // Resolves the theme attribute to a resource id. It falls back to 0 when the theme does
        // not define the attribute, and the TypedArray is recycled before the view is read.
        TypedArray a = main.getTheme().obtainStyledAttributes(new int[] {attr});
        int res = a.getResourceId(0, 0);
        a.recycle();
        ImageView view = main.findViewById(R.id.connection);
        // The drawable matches when it was created from exactly that resource id, so switching
        // between the connect and connecting icons is detected.
        return view.getDrawable() != null && Shadows.shadowOf(view.getDrawable()).getCreatedFromResId() == res;
    }

    /**
     * Panel 1001 group 1 starts unarmed (0). Arm command 49 arms it, shows a toast and adds one
     * event whose count appears on the badge. Command 22 then shows the photo dialog and raises
     * the event count to 2.
     */
    @Test
    public void panelEventAndCommandResultsReachTheOpenScreen() throws Exception {
        port = StandIn.start();
        PanelStateActivity screen = PushJobsTest.connect(app, port, opened).get();
        UserSession session = UserSession.getInstance(app);
        assertEquals(0, armed(session, "1001", 1));

        Utils.sendCommand(0, screen, 49, "1001", 1, 0, "Arm", null);
        // Both the toast and the armed value arrive asynchronously from the server's reply, so the
        // wait covers both before either is checked.
        assertTrue(StandIn.await(() -> ShadowToast.getLatestToast() != null && armed(session, "1001", 1) == 1));
        assertEquals("Group House armed", toastText());
        assertEquals(1, session.getHolder(0).getCount());
        assertEquals("Group House armed by user", ((com.braranix.android.mobile_keyboard.model.Event) session.getHolder(0).getItem(0)).message);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.event_layout).getVisibility());
        // The badge shows the number of events held for connection 0, here the one arming event.
        assertEquals("1", ((TextView) screen.findViewById(R.id.event_text)).getText().toString());

        Utils.sendCommand(0, screen, 22, "1001", 1, 1, "Photo", null);
        assertTrue(StandIn.await(() -> shownDialog() != null));
        assertEquals(app.getString(R.string.photo_text),
                ((TextView) shownDialog().findViewById(R.id.text)).getText().toString());
        assertEquals(2, session.getHolder(0).getCount());
    }

    /**
     * Checks that the session drops user 0 when the server stops, shows the connecting icon while
     * it retries, and reconnects without any user action once the server runs again on the same
     * port.
     */
    @Test
    public void statusIconsAndReconnectAfterTheServerRestarts() throws Exception {
        port = StandIn.start();
        PanelStateActivity main = PushJobsTest.connect(app, port, opened).get();
        UserSession session = UserSession.getInstance(app);
        assertTrue(StandIn.await(() -> icon(main, R.attr.ic_connect_icon)));

        // Stopping the server makes the session report connection 0 as down and forget its user.
        standin.Server.shutdown(port);
        assertTrue(StandIn.await(() -> !session.isConnected(0) && session.getUser(0) == null));
        // while it reconnects, the page shows the connecting icon
        assertTrue(StandIn.await(() -> icon(main, R.attr.ic_connecting_icon)));

        // The server is restarted on the same port through its main method. The session finds it
        // again by itself.
        standin.Server.main(new String[] {String.valueOf(port)});
        assertTrue(StandIn.await(() -> session.isConnected(0) && session.getUser(0) != null));
        assertTrue(StandIn.await(() -> icon(main, R.attr.ic_connect_icon)));
    }

    /**
     * A 405 refusal gives an inform-only dialog with no confirm button. Code 17 shows the confirm
     * button, and clicking it sends the Arm command again, which then succeeds.
     */
    @Test
    public void commandErrorsOfferResendOnlyForCode17() throws Exception {
        port = StandIn.start();
        PanelStateActivity screen = PushJobsTest.connect(app, port, opened).get();
        UserSession session = UserSession.getInstance(app);

        // the server refuses a command the object lacks (code 405): the dialog only informs
        Utils.sendCommand(0, screen, 11, "1001", 1, 0, "Reset", null);
        assertTrue(StandIn.await(() -> shownDialog() != null));
        assertTrue(((TextView) shownDialog().findViewById(R.id.text2)).getText().toString().endsWith("has no command 11"));
        assertEquals(View.GONE, shownDialog().findViewById(R.id.confirmButton).getVisibility());
        // The first dialog must be closed here. Otherwise the next wait would pass at once on this
        // dialog instead of the one for code 17.
        shownDialog().findViewById(R.id.cancelButton).performClick();

        // code 17, as Utils.sendCommand broadcasts a failed command: the dialog resends it
        app.sendBroadcast(new Intent(CommandReceiver.action_command_response)
                .putExtra("ConnectivityService.extra_index", 0)
                .putExtra(CommandReceiver.extra_command, "Object busy").putExtra(CommandReceiver.extra_error, true)
                .putExtra(CommandReceiver.extra_error_code, "17").putExtra(CommandReceiver.extra_command_id, 49).putExtra(CommandReceiver.extra_name, "Arm")
                .putExtra(CommandReceiver.extra_panel, "1001").putExtra(CommandReceiver.extra_group, 1)
                .putExtra(CommandReceiver.extra_num, 0));
        // The extras carry command id 49, its name, panel, group and num, which the dialog's
        // resend uses to arm group 1 of panel 1001.
        assertTrue(StandIn.await(() -> shownDialog() != null));
        assertEquals(View.VISIBLE, shownDialog().findViewById(R.id.confirmButton).getVisibility());
        shownDialog().findViewById(R.id.confirmButton).performClick();
        assertTrue(StandIn.await(() -> armed(session, "1001", 1) == 1 && ShadowToast.getLatestToast() != null));
        assertEquals("Group House armed", toastText());
    }

    @Test
    public void eventsGoToTheHolderOfTheirConnectionAndABadBatchToNone() throws Exception {
        port = StandIn.start();
        // Added before connecting, so the session has a second connection at index 1 whose holder
        // can receive events.
        UserSession.getInstance(app).addServer("Second", "127.0.0.1", "1", "user", "User1234");
        PanelStateActivity screen = PushJobsTest.connect(app, port, opened).get();
        UserSession session = UserSession.getInstance(app);
        String good = "{\"pnl\":\"2002\",\"gr\":1,\"zn\":2,\"msg\":\"Door\",\"dt\":\"12.12.2026 20:00:00\",\"tEvt\":1,\"mEvt\":\"Alarm\"}";
        String bad = "{\"pnl\":\"2002\",\"gr\":1,\"msg\":\"no zone\",\"dt\":\"12.12.2026 20:00:00\",\"tEvt\":1,\"mEvt\":\"Alarm\"}";

        screen.sendBroadcast(new Intent(EventReceiver.action_new_event).putExtra("ConnectivityService.extra_index", 1)
                .putExtra(EventReceiver.extra_event, "{\"evn\":[" + good + "," + good + "]}"));
        screen.sendBroadcast(new Intent(EventReceiver.action_new_event).putExtra("ConnectivityService.extra_index", 0)
                .putExtra(EventReceiver.extra_event, "{\"evn\":[" + good + "," + bad + "]}"));
        // Broadcast receivers run on the main looper, so it is idled before the holders are
        // counted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, session.getHolder(1).getCount());
        assertEquals(0, session.getHolder(0).getCount());

        // the list opened from a screen's badge keeps showing its connection when the screen is recreated
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(app, HelpActivity.class).putExtra("ConnectivityService.extra_index", 1)).setup();
        opened.add(help);
        // Tapping the badge opens the notification list for connection 1.
        help.get().findViewById(R.id.event_layout).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // After the rebuild the list still shows 2 rows, the holder of connection 1 rather than
        // the empty holder of connection 0.
        help.recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ListView) help.get().findViewById(R.id.root_notifications_fragment).findViewById(R.id.listview)).getCount());
    }

    /**
     * A server that accepts but never answers, while the servers.dat address still responds, gives
     * no_mobis. When that address also stops responding, the same silence gives no_inet. Both
     * messages appear as a toast and as the error text of page 0.
     */
    @Test
    public void watchdogTellsASilentServerFromNoInternet() throws Exception {
        // the probe address (servers.dat host) answers at first, with no list
        com.sun.net.httpserver.HttpServer reachable = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The HTTP server listens on an ephemeral port with no handlers, so it responds but serves
        // no list.
        reachable.start();
        // Port 0 asks the system for a free port. The try block closes the socket even if an
        // assertion fails.
        try (ServerSocket silent = new ServerSocket(0)) {
            // accepts the connection and never answers it, like a server that hangs
            List<Socket> held = new ArrayList<>();
            // Accepted sockets are kept in held so the connections stay open and never answered.
            // The daemon thread cannot keep the JVM alive, and its loop ends when accept throws
            // after the socket is closed.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (Exception end) {
                    // closed
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            UserSession.getInstance(app).addServer("Silent", "127.0.0.1", String.valueOf(silent.getLocalPort()), "user", "User1234");
            StandIn.reset();
            // commit writes synchronously, so the activity reads the new probe address when it
            // starts.
            app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).edit()
                    .putString("pref_servers_url", "http://127.0.0.1:" + reachable.getAddress().getPort() + "/servers.dat").commit();
            ActivityController<PanelStateActivity> main = Robolectric.buildActivity(PanelStateActivity.class,
                    new Intent(app, PanelStateActivity.class).putExtra("PanelStateActivity.loadServers", true)).setup();
            opened.add(main);
            UserSession session = UserSession.getInstance(app);
            assertTrue(StandIn.await(() -> session.panelPagerAdapter.getPages() != null));
            // Advances the main looper's clock by 26 seconds so pending timeouts fire without real
            // waiting.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
            assertTrue(StandIn.await(() -> toasted(R.string.no_mobis)));
            assertEquals(app.getString(R.string.no_mobis), session.panelPagerAdapter.getPages().get(0).errorText);

            // the probe address does not answer either: no internet; a tap on the icon tries again
            int closed = reachable.getAddress().getPort();
            reachable.stop(0);
            app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).edit()
                    .putString("pref_servers_url", "http://127.0.0.1:" + closed + "/servers.dat").commit();
            // A tap on the connection icon starts a new attempt that reads the rewritten probe
            // address.
            main.get().findViewById(R.id.connection).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
            assertTrue(StandIn.await(() -> toasted(R.string.no_inet)));
            assertEquals(app.getString(R.string.no_inet), session.panelPagerAdapter.getPages().get(0).errorText);
            // Closing the server socket ends the acceptor loop. The held client sockets are then
            // closed one by one.
            silent.close();
            for (Socket s : held) s.close();
        }
    }

    /**
     * Boot cancels the keep-alive alarm. A locale change with the settings screen torn down leaves
     * connection 0 linked. Dismissing the alarm notification stops its sound thread within two
     * seconds.
     */
    @Test
    public void bootLocaleAndNotificationCancelReceivers() throws Exception {
        // boot: the keep-alive alarm is cancelled
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. The alarm is
        // set one minute ahead so it is still pending when the boot broadcast arrives.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(app, 0,
                new Intent(app, GcmKeepAliveBroadcast.class), PendingIntent.FLAG_IMMUTABLE));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());

        // locale: a screen rebuilt for the new language leaves the connections up
        port = StandIn.start();
        PushJobsTest.connect(app, port, opened);
        UserSession session = UserSession.getInstance(app);
        // The settings screen is open while the locale broadcast arrives and is destroyed
        // afterwards, so the check covers the teardown as well.
        ActivityController<SettingsActivitySlide> settings = Robolectric.buildActivity(SettingsActivitySlide.class).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        settings.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isLinked(0));

        // notification dismissed: the long alarm sound stops at once
        session.getPreferences().setSoundType(2);
        // Notifications are enabled before the service runs so the pushed alarm produces a
        // notification with a delete intent.
        session.getPreferences().setBoolean("pref_notification_enable", true);
        // The service receives the event batch as Base64 of its UTF-8 JSON in the "message" extra.
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(com.braranix.android.mobile_keyboard.aggregator.GcmIntentService.class,
                new Intent().putExtra("message", android.util.Base64.encodeToString(
                        ("{\"evn\":[" + PushJobsTest.ALARM + "]}").getBytes("UTF-8"), android.util.Base64.DEFAULT))).create().startCommand(0, 1);
        PushJobsTest.soundLoaded(app, R.raw.alarm);
        // The playback thread is a private field of UserSession, so it is read through reflection
        // to check whether it is alive.
        java.lang.reflect.Field f = UserSession.class.getDeclaredField("playbackThread");
        f.setAccessible(true);
        Thread playback = (Thread) f.get(session);
        assertTrue(playback.isAlive());
        // Robolectric does not route explicit broadcasts to a manifest receiver without an intent
        // filter; the notification's delete intent is handed to its receiver as Android would
        Intent dismissed = Shadows.shadowOf(Shadows.shadowOf((android.app.NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).deleteIntent).getSavedIntent();
        // The notification's delete intent targets CancelNotificationReciever by class name.
        assertEquals(CancelNotificationReciever.class.getName(), dismissed.getComponent().getClassName());
        new CancelNotificationReciever().onReceive(app, dismissed);
        // Waits at most two seconds for the sound thread to end, then requires it to be finished.
        playback.join(2000);
        assertFalse(playback.isAlive());
    }
}

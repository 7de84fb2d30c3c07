/*
 * Feeds Base64-encoded JSON payloads to GcmIntentService under Robolectric and checks what comes
 * out: notifications in the shadowed NotificationManager, rows in NotificationDbHelper, the alarm
 * SoundPool and the vibrator, and the chain of activities a tapped notification opens. Another
 * test starts MKInstanceIDListenerService, follows the services it starts to the token
 * registration one, and watches the token the StandIn server holds for "user" as the settings
 * switch goes off and on. The fields app, port and opened are shared within each test. tearDown
 * destroys every opened activity, disconnects the session, shuts the server only if a test set
 * port, and resets StandIn.
 */
package com.braranix.android.mobile_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Base64;

import com.braranix.android.mobile_keyboard.activity.PanelDetailsActivity;
import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.activity.SettingsActivitySlide;
import com.braranix.android.mobile_keyboard.aggregator.GcmIntentService;
import com.braranix.android.mobile_keyboard.aggregator.MKInstanceIDListenerService;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.NotificationDbHelper;

/** Push messages as notifications and push token registration, as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Alarm entry for panel 1001, group 2, zone 3; the tests find its notification by the text
     * prefix "1001/2" and expect the zone in that text.
     */
    static final String ALARM = "{\"pnl\":\"1001\",\"gr\":2,\"zn\":3,\"mEvt\":\"Alarm\",\"msg\":\"Zone 3 alarm\","
            + "\"dt\":\"12.12.2026 20:00:00\",\"tEvt\":1}";
    /**
     * Entry with zone -1 whose notification text is just its message; it is the entry the first
     * test reads back from NotificationDbHelper.
     */
    static final String INFO = "{\"pnl\":\"Client-Info\",\"gr\":0,\"zn\":-1,\"mEvt\":\"Info\",\"msg\":\"Service on Sunday\","
            + "\"dt\":\"12.12.2026 20:00:01\",\"tEvt\":5}";

    private Context app;
    /**
     * Stays 0 unless a test calls StandIn.start, so tearDown shuts a server down only when one was
     * started.
     */
    private int port;
    /**
     * Every activity controller a test opens goes here, so tearDown can take each through pause,
     * stop and destroy even when an assertion failed midway.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // StandIn is reset here as well as in tearDown, so each test begins from the same state
        // whatever ran before it.
        StandIn.reset();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        UserSession.getInstance(app).disconnectAll();
        // A port of 0 means this test never started a server.
        if (port != 0) standin.Server.shutdown(port);
        StandIn.reset();
    }

    /** A stand-in server stored as a connection, the main screen open and logged in. */
    static ActivityController<PanelStateActivity> connect(Context app, int port, List<ActivityController<?>> opened)
            throws Exception {
        ActivityController<PanelStateActivity> main = StandIn.openLoggedIn(port);
        // The controller is added to the caller's list so that caller's tearDown destroys it.
        opened.add(main);
        return main;
    }

    private void push(String json) {
        // The JSON goes in the "message" extra as Base64 of its UTF-8 bytes; NO_WRAP keeps line
        // breaks out of the encoded text.
        Intent intent = new Intent(app, GcmIntentService.class)
                .putExtra("message", Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Tests read notifications right after this returns, so they depend on the service doing
        // its work inside this create and startCommand call.
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        // Returns every notification posted so far in the test, so counts add up across successive
        // pushes.
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static CharSequence text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The alarm sound the push loads finishes loading: it plays, and the phone vibrates as set. */
    static SoundPool soundLoaded(Context app, int sound) throws Exception {
        // alarmPool is private in UserSession and is read by reflection because the test needs the
        // very SoundPool the push loaded its sound into.
        Field f = UserSession.class.getDeclaredField("alarmPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(UserSession.getInstance(app));
        // Reports the resource as loaded successfully, firing the pool's load-complete callback;
        // the sound and vibration checks in the tests come only after this call.
        Shadows.shadowOf(pool).notifyResourceLoaded(sound, true);
        return pool;
    }

    private Intent nextActivity() {
        // Removes and returns the next queued activity intent, or null when none is waiting.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pushPostsNotificationsAndATapOpensTheGroup() throws Exception {
        port = StandIn.start();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With this preference unset nothing is posted at all, as pushPayloadRules shows.
        UserSession.getInstance(app).getPreferences().setBoolean("pref_notification_enable", true);

        // One payload with two entries gives two notifications, one per entry.
        push("{\"evn\":[" + ALARM + "," + INFO + "],\"uid\":1}");

        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        Notification alarm = null;
        for (Notification n : posted) {
            // Posting order is not relied on: the alarm is picked by its text prefix, and every
            // other notification must be the info one.
            if (text(n).toString().startsWith("1001/2")) alarm = n;
            else assertEquals("Service on Sunday", text(n).toString());
        }
        assertNotNull(alarm);
        // Alarm text is panel/group, then the localized zone word with the zone number, then event
        // and message in quotes.
        assertEquals("1001/2, " + app.getString(R.string.command_zone) + " 3, \"Alarm: Zone 3 alarm\"", text(alarm).toString());
        assertEquals("Service on Sunday", new NotificationDbHelper(app).loadRecentNotifications().get(0).message);
        // The vibration check depends on the load callback having run first.
        soundLoaded(app, R.raw.short_event);
        assertTrue(Shadows.shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // the tap: StartupActivity with the notification's extras, then the app's own way in
        Intent tap = Shadows.shadowOf(alarm.contentIntent).getSavedIntent();
        // The class is loaded by name because only the saved pending intent says which activity
        // the tap opens; setup takes it through create, start and resume.
        opened.add(Robolectric.buildActivity(
                Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup());
        // Whatever activity the startup screen asks for next is built from its own intent, and
        // that one in turn must start PanelStateActivity.
        Intent password = nextActivity();
        opened.add(Robolectric.buildActivity(
                Class.forName(password.getComponent().getClassName()).asSubclass(Activity.class), password).setup());
        Intent main = nextActivity();
        assertEquals(PanelStateActivity.class.getName(), main.getComponent().getClassName());
        // The server is added just before the main screen is set up, so that screen finds the
        // connection to the StandIn port.
        UserSession.getInstance(app).addServer("Local", "127.0.0.1", String.valueOf(port), "user", "User1234");
        opened.add(Robolectric.buildActivity(PanelStateActivity.class, main).setup());
        Intent[] details = new Intent[1];
        // Each poll removes one queued intent, so intents for other activities are dropped until a
        // PanelDetailsActivity intent turns up; await gives true once that happens.
        assertTrue(StandIn.await(() -> (details[0] = nextActivity()) != null
                && details[0].getComponent().getClassName().equals(PanelDetailsActivity.class.getName())));
        // The details screen opens on connection 0, page 1, with the session's store on panel
        // "1001" and output group 2, both taken from the tapped alarm.
        assertEquals(0, details[0].getIntExtra("ConnectivityService.extra_index", -1));
        assertEquals(1, details[0].getIntExtra("command_page_index", -1));
        assertEquals("1001", UserSession.getInstance(app).store.name);
        assertEquals(2, UserSession.getInstance(app).store.outputGroup.id);
    }

    @Test
    public void tokenRefreshRegistersAndSettingsSwitchPushOffAndOn() throws Exception {
        port = StandIn.start();
        connect(app, port, opened);
        UserSession.getInstance(app).getPreferences().setBoolean("pref_notification_enable", true);

        Robolectric.buildService(MKInstanceIDListenerService.class, new Intent()).create().startCommand(0, 1);
        Intent started;
        // Skips any other services started along the way; if the token registration service never
        // starts, started becomes null and the loop throws.
        do {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().endsWith("TokenRegistrationService"));
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class),
                started).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token the app holds must reach the server for "user"; await retries because
        // registration finishes asynchronously.
        assertTrue(StandIn.await(() -> token.equals(standin.Server.pushToken(port, "user"))));

        ActivityController<SettingsActivitySlide> settings = Robolectric.buildActivity(SettingsActivitySlide.class).setup();
        // One click turns push off; the test expects the server's token for "user" to be cleared
        // after the screen has been left by back and destroyed.
        settings.get().findViewById(R.id.check_remember_gcm).performClick();
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        assertTrue(StandIn.await(() -> standin.Server.pushToken(port, "user") == null));

        settings = Robolectric.buildActivity(SettingsActivitySlide.class).setup();
        // A second click on a fresh settings screen turns push back on, and the same token must be
        // registered again.
        settings.get().findViewById(R.id.check_remember_gcm).performClick();
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        assertTrue(StandIn.await(() -> token.equals(standin.Server.pushToken(port, "user"))));
    }

    @Test
    public void pushPayloadRules() throws Exception {
        // notifications off: nothing is shown, not even the disabled-push notice
        push("{\"evn\":[" + ALARM + "]}");
        // Notifications are still off here, so neither the alarm nor the disabled-push notice
        // shows.
        push("{\"push_disabled_notification\":\"Push is off\"}");
        assertEquals(0, notifications().size());

        UserSession.getInstance(app).getPreferences().setBoolean("pref_notification_enable", true);
        // When the payload carries the disabled-push notice, only that notice is posted even
        // though it also has an alarm entry, and its tap intent carries no panel extra.
        push("{\"push_disabled_notification\":\"Push is off\",\"evn\":[" + ALARM + "]}");
        assertEquals(1, notifications().size());
        assertEquals("Push is off", text(notifications().get(0)).toString());
        Intent tap = Shadows.shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertFalse(tap.hasExtra("StartupActivity.Panel"));

        // camera events (type 93) with and without a zone; at most 10 of 12 entries are shown
        String camera = "{\"pnl\":\"2002\",\"gr\":1,\"zn\":4,\"mEvt\":\"Photo\",\"msg\":\"x\",\"dt\":\"d\",\"tEvt\":93}";
        // The first camera entry has zone -1; the eleven copies after it keep zone 4 and carry
        // messages 0 to 10, making 12 entries.
        String all = camera.replace("\"zn\":4", "\"zn\":-1");
        for (int i = 0; i < 11; i++) all += "," + camera.replace("\"msg\":\"x\"", "\"msg\":\"" + i + "\"");
        push("{\"evn\":[" + all + "]}");
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications()) texts.add(text(n).toString());
        // One earlier notification plus 10 of the 12 camera entries gives 11.
        assertEquals(11, texts.size());
        // Without a zone the text is just panel/group and the event; with one it adds the
        // localized camera word, the numero sign and the zone number.
        assertTrue(texts.contains("2002/1, \"Photo\""));
        assertTrue(texts.contains("2002/1, \"Photo: " + app.getString(R.string.camera) + " \u21164\""));

        // an entry that does not parse ends the list; the entries before it are still shown
        push("{\"evn\":[" + ALARM.replace("Zone 3 alarm", "first") + ",{\"pnl\":\"1001\"}," + INFO + "]}");
        // Only the first entry of this push is shown, 11 + 1 = 12; the info entry after the
        // unparsable one never gets through.
        assertEquals(12, notifications().size());
        // The database stays empty because the only info entry came after the entry that ended the
        // list.
        assertEquals(0, new NotificationDbHelper(app).loadRecentNotifications().size());
    }

    @Test
    public void pushSoundAndVibrationFollowTheSettings() throws Exception {
        UserSession session = UserSession.getInstance(app);
        session.getPreferences().setBoolean("pref_notification_enable", true);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // no sound chosen, vibration on: silent, vibrates
        session.getPreferences().setSoundType(0);
        push("{\"evn\":[" + ALARM + "]}");
        SoundPool pool = soundLoaded(app, R.raw.short_event);
        // Sound type 0 means the loaded resource is never played.
        assertFalse(Shadows.shadowOf(pool).wasResourcePlayed(R.raw.short_event));
        assertTrue(Shadows.shadowOf(vibrator).isVibrating());
        // Cancelled so the next check starts from a vibrator that is not running.
        vibrator.cancel();

        // short sound, vibration off: plays, does not vibrate
        session.getPreferences().setSoundType(1);
        session.getPreferences().setBoolean("pref_notification_vibration", false);
        push("{\"evn\":[" + INFO + "]}");
        pool = soundLoaded(app, R.raw.short_event);
        assertTrue(Shadows.shadowOf(pool).wasResourcePlayed(R.raw.short_event));
        // Vibration is off, so this push must not start the vibrator again.
        assertFalse(Shadows.shadowOf(vibrator).isVibrating());
    }
}

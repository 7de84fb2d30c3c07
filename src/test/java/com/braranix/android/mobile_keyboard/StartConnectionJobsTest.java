/*
 * Drives the app's start, unlock and connection screens under Robolectric against a local server
 * started through StandIn. It checks results through the shared UserSession singleton, the
 * mobileKeyboard shared preferences, toasts, dialogs and the next started activity. StandIn.reset
 * runs before and after each test. Most tests first call server() and stored(), so that
 * PanelStateActivity, built by panels(), finds both a servers.dat URL and stored connections. Work
 * finished on other threads is checked with assertTrue around StandIn.await, and work posted to
 * the main looper is flushed with idle.
 */
package com.braranix.android.mobile_keyboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.activity.CreateConnectionActivity;
import com.braranix.android.mobile_keyboard.activity.ListConnectionsActivity;
import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.activity.PasswordActivity;
import com.braranix.android.mobile_keyboard.activity.PermissionActivity;
import com.braranix.android.mobile_keyboard.activity.ServerSettingsActivity;
import com.braranix.android.mobile_keyboard.activity.StartupActivity;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.provider.Preferences;
import com.braranix.android.mobile_keyboard.receiver.GcmKeepAliveBroadcast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, unlock and connections, each through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class StartConnectionJobsTest {

    /**
     * Set afresh in fresh(); every helper that reads preferences, the session or started
     * activities goes through it.
     */
    private Application app;
    /**
     * Meaningful only after server() has run; the tests store it as the WAMP port of their
     * connections.
     */
    private int port;

    /**
     * Resets StandIn before taking the application, so each test starts from the state reset
     * leaves.
     */
    @Before
    public void fresh() throws Exception {
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Repeats the reset after each test, so a test that fails midway does not pass its state on to
     * the next.
     */
    @After
    public void drop() throws Exception {
        StandIn.reset();
    }

    /**
     * Asked for on every use rather than cached, so a test always sees the instance the app
     * currently holds.
     */
    private UserSession session() {
        return UserSession.getInstance(app);
    }

    /** A stand-in server, with the app's servers.dat URL pointed at it. */
    private void server() throws Exception {
        port = StandIn.start();
        app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).edit()
                .putString("pref_servers_url", "http://127.0.0.1:" + (port + 1) + "/servers.dat").commit();
    }

    /** A connection stored as by an earlier run of the app, before this process's session exists. */
    private void stored(String name, String host, String port, String login, String password) {
        // Each call appends at index countWampServers(), so two calls give indexes 0 and 1 in call
        // order; the tests address connections by these indexes.
        Preferences prefs = new Preferences(app);
        int index = prefs.countWampServers();
        prefs.setServerName(index, name).setWampServer(index, host).setWampPort(index, port)
                .setLogin(index, login).setPassword(index, password, true);
    }

    /**
     * Reads the latest toast through its R.id.toast_text view. With no toast shown since the last
     * ShadowToast.reset, getLatestToast returns null and this throws, which is why some waits
     * check for null first.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /**
     * Advances the main looper's clock by ms and runs tasks that fall due within it; idle(0) runs
     * only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes the next recorded activity start; each call consumes one, so checks must follow the
     * order in which the starts happened.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Looks only in the most recently shown dialog, so it must follow the click that opened the
     * dialog it is meant for.
     */
    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Sets the text directly on the TextView found under root; it throws if the id is absent.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The main screen after the password screen: loads servers.dat and connects every server. */
    private ActivityController<PanelStateActivity> panels() {
        // The loadServers extra is the one a successful unlock sends, as the unlock test asserts.
        // setup() runs create, start and resume, so the screen's work begins at once.
        Intent intent = new Intent(app, PanelStateActivity.class).putExtra("PanelStateActivity.loadServers", true);
        return Robolectric.buildActivity(PanelStateActivity.class, intent).setup();
    }

    @Test
    public void startMovesOldFilesCancelsKeepAliveAndKeepsThePendingPanel() throws Exception {
        // Files under the old external app-data directory must end up in the internal files
        // directory, and the directory itself must be removed. A stale servers.dat in the files
        // directory must be deleted.
        File old = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());
        old.mkdirs();
        new FileOutputStream(new File(old, "event_1.dat")).close();
        new FileOutputStream(new File(app.getFilesDir(), "servers.dat")).close();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An alarm for the keep-alive broadcast is set up front; after the start screen runs, the
        // test expects no alarm left scheduled.
        alarms.set(AlarmManager.RTC, 1000, PendingIntent.getBroadcast(app, 0,
                new Intent(app, GcmKeepAliveBroadcast.class), PendingIntent.FLAG_IMMUTABLE));

        // These extras become the session's pending selection: Panel as a string and Group as an
        // int. NotificationActivity with value 0 still gives openedFromNotification true.
        Intent intent = new Intent(app, StartupActivity.class).putExtra("StartupActivity.Panel", "2002")
                .putExtra("StartupActivity.Group", 1).putExtra("StartupActivity.NotificationActivity", 0);
        Activity startup = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();

        assertTrue(new File(app.getFilesDir(), "event_1.dat").exists());
        assertFalse(old.exists());
        assertFalse(new File(app.getFilesDir(), "servers.dat").exists());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(session().selectionPending);
        assertEquals("2002", session().selectedPanel);
        assertEquals(1, session().selectedGroup);
        assertTrue(session().openedFromNotification);
        assertTrue(startup.isFinishing());
        // Without WRITE_EXTERNAL_STORAGE granted, the start screen finishes and hands off to
        // PermissionActivity.
        assertEquals(PermissionActivity.class.getName(), nextStarted().getComponent().getClassName());

        // granted storage: straight to the password screen, and no pending panel without extras
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A second start with no extras clears the pending selection, leaves selectedGroup at -1
        // and goes straight to the password screen.
        Robolectric.buildActivity(StartupActivity.class).setup();
        assertFalse(session().selectionPending);
        assertEquals(-1, session().selectedGroup);
        assertEquals(PasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void storagePermissionRefusedOrGrantedGoesOnToThePasswordScreen() {
        // Setup requests WRITE_EXTERNAL_STORAGE. The result is then fed in by hand with request
        // code 1001 and the same permission array.
        Activity asking = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        asking.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal stores perm_rejected as true. The grant below must overwrite that stored true
        // with false, since the read there defaults to true.
        assertTrue(app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).getBoolean("perm_rejected", false));
        assertEquals(PasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Both outcomes start PasswordActivity and finish this screen.
        assertTrue(asking.isFinishing());

        asking = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        asking.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).getBoolean("perm_rejected", true));
        assertEquals(PasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void unlockWithPrimaryOrSecondaryCodeRefusesEmptyAndWrongAndAsksForFingerprint() {
        // Protection is on with code 1111 and a second code 2222. getReady afterwards tells which
        // code was entered: true after 2222 and false after 1111.
        session().getPreferences().setBoolean("pref_protection_enter", true).setProtPassword("1111").setForcePassword("2222");
        Activity lock = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        View proceed = lock.findViewById(R.id.proceede);
        // An empty field gives the password_text prompt and a wrong code gives pwd_wrong; neither
        // finishes the screen.
        proceed.performClick();
        assertEquals(app.getString(R.string.password_text), toast());
        type(lock.getWindow().getDecorView(), R.id.password, "1234");
        proceed.performClick();
        assertEquals(app.getString(R.string.pwd_wrong), toast());
        assertFalse(lock.isFinishing());
        // 2222 unlocks, sets getReady true and starts the main screen with loadServers set.
        type(lock.getWindow().getDecorView(), R.id.password, "2222");
        proceed.performClick();
        assertTrue(session().getReady());
        assertTrue(lock.isFinishing());
        assertTrue(nextStarted().getBooleanExtra("PanelStateActivity.loadServers", false));

        // A fresh lock screen: 1111 also opens PanelStateActivity, but leaves getReady false.
        lock = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        type(lock.getWindow().getDecorView(), R.id.password, "1111");
        lock.findViewById(R.id.proceede).performClick();
        assertFalse(session().getReady());
        assertEquals(PanelStateActivity.class.getName(), nextStarted().getComponent().getClassName());

        // fingerprint entry: with the permission refused, the explanation and the password are shown
        session().getPreferences().setBoolean("pref_protection_enter_touch", true);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE)))
                .setIsHardwareDetected(true);
        // With touch entry on and hardware reported, the proceed button starts hidden and
        // USE_FINGERPRINT is requested. A refusal with request code 0 shows fingerprint_perm in
        // login_text and brings back the password field and button.
        lock = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        assertEquals(View.GONE, lock.findViewById(R.id.proceede).getVisibility());
        assertEquals(Manifest.permission.USE_FINGERPRINT,
                shadowOf(lock).getLastRequestedPermission().requestedPermissions[0]);
        lock.onRequestPermissionsResult(0, new String[]{Manifest.permission.USE_FINGERPRINT},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.fingerprint_perm),
                ((TextView) lock.findViewById(R.id.login_text)).getText().toString());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.proceede).getVisibility());
    }

    @Test
    public void mainScreenLoadsServersDatAndConnectsEveryServer() throws Exception {
        server();
        // a stored server named as in servers.dat, with an old address: the list corrects it
        stored("Local alarm server", "10.0.0.1", "1", "user", "User1234");
        stored("", "127.0.0.1", String.valueOf(port), "engineer", "Engineer1234");
        session().startConnection(1); // a later server started first: the reload drops it too
        // Index 1 is linked before the main screen opens, so the reload meets a live connection.
        assertTrue(StandIn.await(() -> session().isLinked(1)));
        panels();
        assertTrue(StandIn.await(() -> session().getUser(0) != null && session().getUser(1) != null));
        assertEquals("engineer", session().getUser(1).login);
        assertEquals("127.0.0.1", session().getPreferences().getWampServer(0));
        assertEquals(String.valueOf(port), session().getPreferences().getWampPort(0));
        assertTrue(session().isConnected(0));
        // The device name and the two pages are read after both logins, so they reflect both
        // connections.
        assertEquals("1001", session().getUser(0).devices.get(0).name);
        assertEquals(2, session().panelPagerAdapter.getPages().size());
    }

    @Test
    public void addConnectionRefusesEmptyFieldsThenConnectsAServerPickedFromTheList() throws Exception {
        server();
        stored("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        panels();
        assertTrue(StandIn.await(() -> session().getUser(0) != null));

        Activity create = Robolectric.buildActivity(CreateConnectionActivity.class).setup().get();
        // Create with nothing filled shows no_params and leaves the screen open.
        create.findViewById(R.id.create_button).performClick();
        assertEquals(app.getString(R.string.no_params), toast());
        // The picker dialog reuses one ListView for both levels, so findList runs once and
        // position 0 is clicked twice: first the category, then its first server. That fills the
        // name Local alarm server.
        create.findViewById(R.id.layout_server_name).performClick();
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(list).performItemClick(0);   // the category
        shadowOf(list).performItemClick(0);   // its server
        assertEquals("Local alarm server", ((TextView) create.findViewById(R.id.text_server_name)).getText().toString());
        type(create.getWindow().getDecorView(), R.id.login, "engineer");
        type(create.getWindow().getDecorView(), R.id.password, "Engineer1234");
        create.findViewById(R.id.create_button).performClick();

        // The new connection is appended at index 1, and the stored one at index 0 keeps its user
        // login.
        assertTrue(create.isFinishing());
        assertEquals(2, session().getPreferences().countWampServers());
        assertEquals("Local alarm server", session().getPreferences().getServerName(1));
        assertTrue(StandIn.await(() -> session().getUser(1) != null));
        assertEquals("engineer", session().getUser(1).login);
        assertEquals("user", session().getUser(0).login);
    }

    @Test
    public void addConnectionWhileTheMainScreenStillLoadsTheServerList() throws Exception {
        server();
        stored("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        new Preferences(app).setTileSlot(0, 0);   // the slot its tile had in that run
        // A bare ServerSocket with backlog 1 on a free port takes the servers.dat request and
        // never answers it. This holds the main screen's list load open while a connection is
        // added by address and port.
        try (java.net.ServerSocket list = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).edit()
                    .putString("pref_servers_url", "http://127.0.0.1:" + list.getLocalPort() + "/servers.dat").commit();
            panels();
            java.net.Socket asked = list.accept();   // servers.dat is asked for and not answered yet
            Activity create = Robolectric.buildActivity(CreateConnectionActivity.class).setup().get();
            // Address and port are typed into the editAddress field of two successive dialogs,
            // each confirmed before the next opens, because dialogView reads only the latest
            // dialog.
            create.findViewById(R.id.layout_server).performClick();
            type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.editAddress, "127.0.0.1");
            dialogView(R.id.confirmButton).performClick();
            create.findViewById(R.id.layout_port).performClick();
            type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.editAddress, String.valueOf(port));
            dialogView(R.id.confirmButton).performClick();
            type(create.getWindow().getDecorView(), R.id.login, "engineer");
            type(create.getWindow().getDecorView(), R.id.password, "Engineer1234");
            create.findViewById(R.id.create_button).performClick();
            assertTrue(create.isFinishing());
            list.close();   // the list fails to come, with no second try
            asked.close();
        }
        // Even though the list load fails, the stored connection and the one added during the load
        // both get a user and a page.
        assertTrue(StandIn.await(() -> session().getUser(0) != null && session().getUser(1) != null));
        assertEquals(2, session().panelPagerAdapter.getPages().size());
    }

    @Test
    public void connectionListEditsAddressAccountAndNamedServerThenDeletes() throws Exception {
        server();
        stored("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        panels();
        assertTrue(StandIn.await(() -> session().getUser(0) != null));
        Activity list = Robolectric.buildActivity(ListConnectionsActivity.class).setup().get();

        list.findViewById(R.id.layout_server).performClick();
        // idle(0) lets the dialog opened by the click come up before its views are read.
        // idle(1000) after confirming runs tasks due within a second, and only then is the address
        // read back from preferences.
        idle(0);
        ((TextView) dialogView(R.id.editAddress)).setText("localhost");
        dialogView(R.id.confirmButton).performClick();
        idle(1000);
        assertEquals("localhost", session().getPreferences().getWampServer(0));

        list.findViewById(R.id.layout_user).performClick();
        idle(0);
        ((TextView) dialogView(R.id.login)).setText("");
        dialogView(R.id.confirmButton).performClick();
        assertEquals(app.getString(R.string.lines_empty), toast());
        ((TextView) dialogView(R.id.login)).setText("engineer");
        ((TextView) dialogView(R.id.password)).setText("Engineer1234");
        dialogView(R.id.confirmButton).performClick();
        idle(1000);
        assertEquals("engineer", session().getPreferences().getLogin(0));
        assertEquals("Engineer1234", session().getPreferences().getPassword(0));

        list.findViewById(R.id.layout_server_name).performClick();
        idle(0);
        ListView servers = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(servers).performItemClick(0);
        shadowOf(servers).performItemClick(0);
        idle(1000);
        assertEquals("Local alarm server", session().getPreferences().getServerName(0));
        assertEquals("127.0.0.1", session().getPreferences().getWampServer(0));
        assertTrue(StandIn.await(() -> session().getUser(0) != null && "engineer".equals(session().getUser(0).login)));

        // Remove asks for confirmation; idle(1600) covers the wait before countWampServers drops
        // to 0.
        list.findViewById(R.id.remove_button).performClick();
        idle(0);
        dialogView(R.id.confirmButton).performClick();
        idle(1600);
        assertEquals(0, session().getPreferences().countWampServers());
    }

    @Test
    public void changeAndResetTheAccountPasswordOnTheServer() throws Exception {
        server();
        stored("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        stored("", "127.0.0.1", String.valueOf(port), "engineer", "Engineer1234");
        panels();
        assertTrue(StandIn.await(() -> session().getUser(0) != null && session().getUser(1) != null));
        Activity list = Robolectric.buildActivity(ListConnectionsActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listView);

        // getChildAt(0) is the first laid-out row. The dialog's checks show in this order:
        // strength (abc gives pwd_weak and pwd_short joined by a space), then the old password
        // (pwd_wrong), then the confirmation (pwd_conf). Only when all pass does pwd_succ come and
        // index 0's stored password change.
        rows.getChildAt(0).findViewById(R.id.layout_pass).performClick();
        idle(0);
        ((TextView) dialogView(R.id.old_pwd)).setText("User1234");
        ((TextView) dialogView(R.id.new_pwd)).setText("abc");
        ((TextView) dialogView(R.id.conf_pwd)).setText("abc");
        dialogView(R.id.confirmButton).performClick();
        assertEquals(app.getString(R.string.pwd_weak) + " " + app.getString(R.string.pwd_short), toast());
        ((TextView) dialogView(R.id.new_pwd)).setText("Secret99");
        ((TextView) dialogView(R.id.old_pwd)).setText("User9999");
        dialogView(R.id.confirmButton).performClick();
        assertEquals(app.getString(R.string.pwd_wrong), toast());
        ((TextView) dialogView(R.id.old_pwd)).setText("User1234");
        dialogView(R.id.confirmButton).performClick();
        assertEquals(app.getString(R.string.pwd_conf), toast());
        ((TextView) dialogView(R.id.conf_pwd)).setText("Secret99");
        dialogView(R.id.confirmButton).performClick();
        assertTrue(StandIn.await(() -> app.getString(R.string.pwd_succ).equals(toast())));
        assertEquals("Secret99", session().getPreferences().getPassword(0));

        // the other connection's account, masked with its own session's nonce
        ShadowToast.reset();
        // Row 1 is built through the adapter because it may not exist as a laid-out child. The
        // toast reset before it clears the earlier pwd_succ, so the wait below only matches a new
        // toast.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout_pass).performClick(); // below the screen
        idle(0);
        ((TextView) dialogView(R.id.old_pwd)).setText("Engineer1234");
        ((TextView) dialogView(R.id.new_pwd)).setText("Secret88");
        ((TextView) dialogView(R.id.conf_pwd)).setText("Secret88");
        dialogView(R.id.confirmButton).performClick();
        // The null check is needed because toast() throws while no toast has been shown since the
        // reset.
        assertTrue(StandIn.await(() -> ShadowToast.getLatestToast() != null && app.getString(R.string.pwd_succ).equals(toast())));

        // layout_pass_force sets the second code with only new and confirm fields, and
        // pwd_force_succ confirms it.
        rows.getChildAt(0).findViewById(R.id.layout_pass_force).performClick();
        idle(0);
        ((TextView) dialogView(R.id.new_pwd)).setText("Duress77");
        ((TextView) dialogView(R.id.conf_pwd)).setText("Duress77");
        dialogView(R.id.confirmButton).performClick();
        assertTrue(StandIn.await(() -> app.getString(R.string.pwd_force_succ).equals(toast())));

        // the next start logs both connections in with the passwords the app stored
        StandIn.reset();
        panels();
        assertTrue(StandIn.await(() -> session().getUser(0) != null && session().getUser(1) != null));

        // the change from the server's settings screen is stored too
        Activity settings = Robolectric.buildActivity(ServerSettingsActivity.class,
                new Intent(app, ServerSettingsActivity.class).putExtra("ConnectivityService.extra_index", 0)).setup().get();
        // The settings screen for index 0 opens the same change dialog; the old password is now
        // Secret99 from the first change. The toast is reset first so the wait below only matches
        // this change's toast.
        settings.findViewById(R.id.layout_pass).performClick();
        ((TextView) dialogView(R.id.old_pwd)).setText("Secret99");
        ((TextView) dialogView(R.id.new_pwd)).setText("Secret77");
        ((TextView) dialogView(R.id.conf_pwd)).setText("Secret77");
        ShadowToast.reset();
        dialogView(R.id.confirmButton).performClick();
        assertTrue(StandIn.await(() -> ShadowToast.getLatestToast() != null && app.getString(R.string.pwd_succ).equals(toast())));
        assertEquals("Secret77", session().getPreferences().getPassword(0));
    }

    @Test
    public void serverSettingsByExplicitIntentRefusesEmptyFieldsThenStoresAndConnects() throws Exception {
        server();
        stored("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        Robolectric.buildActivity(PanelStateActivity.class).setup();
        Intent intent = new Intent(app, ServerSettingsActivity.class).putExtra("ConnectivityService.extra_index", 0);
        Activity settings = Robolectric.buildActivity(ServerSettingsActivity.class, intent).setup().get();
        // The login field starts filled from the stored connection at extra_index 0. A login of a
        // single space still counts as empty and gives no_params.
        assertEquals("user", ((TextView) settings.findViewById(R.id.login)).getText().toString());
        type(settings.getWindow().getDecorView(), R.id.login, " ");
        settings.findViewById(R.id.confirm_button).performClick();
        assertEquals(app.getString(R.string.no_params), toast());

        type(settings.getWindow().getDecorView(), R.id.login, "engineer");
        type(settings.getWindow().getDecorView(), R.id.password, "Engineer1234");
        ((android.widget.CheckBox) settings.findViewById(R.id.check_remember)).setChecked(true);
        // A valid save finishes the screen. After idle(1000) the login and the remember flag are
        // read from preferences, and the connection logs in again as engineer.
        settings.findViewById(R.id.confirm_button).performClick();
        assertTrue(settings.isFinishing());
        idle(1000);
        assertEquals("engineer", session().getPreferences().getLogin(0));
        assertTrue(session().getPreferences().getRemember(0));
        assertTrue(StandIn.await(() -> session().getUser(0) != null));
        assertEquals("engineer", session().getUser(0).login);
    }

    @Test
    public void connectionIconStopsALinkedServerAndStartsAnUnlinkedOne() throws Exception {
        server();
        stored("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        new Preferences(app).setTileSlot(0, 3); // the slot of a server deleted earlier
        Activity main = panels().get();
        assertTrue(StandIn.await(() -> session().getUser(0) != null));
        // The user object is kept so that a new login can be told apart by reference; the login
        // text itself stays user.
        Object linked = session().getUser(0);
        session().startConnection(0);   // already connected: the session logs in anew on it
        assertTrue(StandIn.await(() -> session().getUser(0) != null && session().getUser(0) != linked));
        idle(0);
        View icon = main.findViewById(R.id.connection);
        Object before = session().getUser(0);
        icon.performClick();   // linked: stopped, and the session's reconnect logs in anew
        assertTrue(StandIn.await(() -> session().getUser(0) != null && session().getUser(0) != before));

        // With setStopRequested set first, the stop leaves index 0 unlinked with no user, unlike
        // the icon click above, which was followed by a new login.
        session().setStopRequested(0, true);
        session().stopConnection(0);
        assertTrue(StandIn.await(() -> !session().isLinked(0) && session().getUser(0) == null));
        icon.performClick();   // not linked: started
        assertTrue(StandIn.await(() -> session().isConnected(0) && session().getUser(0) != null));
    }

    @Test
    public void exitFromBackKeyAndSideMenuStopsEveryConnection() throws Exception {
        server();
        stored("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        Activity main = panels().get();
        assertTrue(StandIn.await(() -> session().getUser(0) != null));
        // Back opens the exit dialog; cancel closes it and keeps the screen.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.cancelButton).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        // The side menu's exit item shows the same dialog object again, so exit is reused rather
        // than fetched anew.
        main.findViewById(R.id.side_menu_exit).performClick();
        assertTrue(exit.isShowing());
        session().startPressAlarm(main, 0, "1001", 1, 1);   // an alarm button test under way
        // Confirming finishes the screen and drops isConnected for index 0 straight after the
        // click; the link itself goes down later.
        exit.findViewById(R.id.confirmButton).performClick();
        assertTrue(main.isFinishing());
        assertFalse(session().isConnected(0));
        assertTrue(StandIn.await(() -> !session().isLinked(0)));
        idle(1000);   // no reconnect after an exit
        // assertFalse on StandIn.await expects the condition never to hold while it waits.
        assertFalse(StandIn.await(() -> session().isLinked(0)));
        idle(61000);  // nor the alarm's timeout
        // After 62 seconds of looper time in all, no broadcast with the press-timeout action may
        // have been sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("ConnectivityService.action_dialog_press_timeout".equals(sent.getAction()));
        }
    }

    /**
     * Depth-first search with children in index order, returning the first ListView found, or null
     * when the tree holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

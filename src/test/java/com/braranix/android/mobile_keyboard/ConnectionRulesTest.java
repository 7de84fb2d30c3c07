/*
 * Tests, under Robolectric, the rules that Utils and UserSession apply before and during
 * connections. Some tests call these methods directly; others run PanelStateActivity against the
 * server that StandIn.start opens. StandIn.reset runs before and after every test. Timers are
 * driven by idle, which moves the main looper's clock instead of waiting, and StandIn.await polls
 * for results that arrive later.
 */
package com.braranix.android.mobile_keyboard;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.provider.Preferences;
import com.braranix.android.mobile_keyboard.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules under start and connections: password strength, login signing and user parsing, servers.dat, the watchdog and reconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    private Application app;

    @Before
    public void fresh() throws Exception {
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void drop() throws Exception {
        StandIn.reset();
    }

    /**
     * The session comes from UserSession.getInstance on each call.
     */
    private UserSession session() {
        return UserSession.getInstance(app);
    }

    private static void expectWeak(String password, Class<? extends Exception> rule) {
        // fail throws AssertionError, which is an Error, so the catch below does not swallow it; a
        // password that passes still fails the test.
        try {
            Utils.validatePassword(password);
            fail(password + " passed");
        } catch (Exception e) {
            assertEquals(password, rule, e.getClass());
        }
    }

    @Test
    public void passwordNeedsFourCharactersADigitAndBothCases() throws Exception {
        // Each weak password breaks one rule. Ab1 has a digit and both cases but only three
        // characters; Abcd lacks a digit, ABC1 a lowercase letter and abc1 an uppercase one.
        expectWeak("", Utils.ShortPasswordException.class);
        expectWeak("Ab1", Utils.ShortPasswordException.class);
        expectWeak("Abcd", Utils.NoDigitException.class);
        expectWeak("ABC1", Utils.NoLowercaseException.class);
        expectWeak("abc1", Utils.NoUppercaseException.class);
        // Four characters with a digit and both cases is the shortest password that passes.
        Utils.validatePassword("aB3d");
    }

    @Test
    public void signupSecretAndChangePasswordMaskFollowTheLoginFormat() throws Exception {
        Mac sha256 = Mac.getInstance("HmacSHA256");
        sha256.init(new SecretKeySpec("User1234".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String nonce = "0123456789abcdef0123456789abcdef";
        // The login signature is HMAC-SHA256 keyed by the password's UTF-8 bytes over the nonce's
        // UTF-8 bytes, in standard Base64.
        assertEquals(Base64.getEncoder().encodeToString(sha256.doFinal(nonce.getBytes(StandardCharsets.UTF_8))),
                Utils.signHmacBase64("User1234", nonce));

        // 70 bytes: the mask takes block 0 whole and the start of block 1
        char[] chars = new char[70];
        Arrays.fill(chars, 'p');
        byte[] plain = new String(chars).getBytes(StandardCharsets.UTF_8);
        byte[] masked = Base64.getDecoder().decode(Utils.maskPassword(new String(chars), Utils.derivePasswordKey(nonce)));
        Mac sha512 = Mac.getInstance("HmacSHA512");
        // The expected keystream is HMAC-SHA512, keyed by the SHA-512 digest of the nonce, over a
        // 4-byte big-endian block counter. Block 0 fills bytes 0 to 63 and block 1 fills bytes 64
        // to 127.
        sha512.init(new SecretKeySpec(MessageDigest.getInstance("SHA-512").digest(nonce.getBytes(StandardCharsets.UTF_8)), "HmacSHA512"));
        byte[] stream = Arrays.copyOf(sha512.doFinal(new byte[]{0, 0, 0, 0}), 128);
        System.arraycopy(sha512.doFinal(new byte[]{0, 0, 0, 1}), 0, stream, 64, 64);
        // The masked password is as long as the plain one, so masking adds no padding and XOR with
        // the keystream undoes it.
        assertEquals(plain.length, masked.length);
        for (int i = 0; i < masked.length; i++) masked[i] ^= stream[i];
        assertArrayEquals(plain, masked);
    }

    @Test
    public void userReplyGroupsPanelEntriesAndErrorsGiveNoUser() {
        // Server 0 is stored first because parseUser takes the password for index 0 from the
        // stored entry.
        session().addServer("", "127.0.0.1", "1", "engineer", "Engineer1234");
        // Entries sharing id 1001 merge into one device in first-seen order: gr values go to ids,
        // grd to values, nm to names, alarmzn to groups and adr to labels. Id 2002 becomes the
        // second device.
        User user = Utils.parseUser(app, 0, "{\"uid\":7,\"login\":\"engineer\",\"role\":\"ENGINEER\",\"verified\":true,"
                + "\"enabled\":true,\"token\":\"t\",\"pnls\":["
                + "{\"id\":\"1001\",\"gr\":1,\"grd\":1,\"nm\":\"Hall\",\"adr\":\"Street 1\",\"alarmzn\":[3,4]},"
                + "{\"id\":\"2002\",\"gr\":1,\"grd\":0,\"nm\":\"Office\",\"adr\":\"Street 2\"},"
                + "{\"id\":\"1001\",\"gr\":2,\"grd\":0,\"nm\":\"Yard\",\"adr\":\"Street 1\",\"alarmzn\":[]}]}");
        assertEquals(7, user.userId);
        assertEquals(User.Role.ENGINEER, user.role);
        assertEquals("Engineer1234", user.password);
        assertEquals(2, user.devices.size());
        assertEquals("1001", user.devices.get(0).name);
        assertEquals(Arrays.asList(1, 2), user.devices.get(0).ids);
        assertEquals(Arrays.asList(1, 0), user.devices.get(0).values);
        assertEquals(Arrays.asList("Hall", "Yard"), user.devices.get(0).names);
        assertEquals(Arrays.asList(Arrays.asList(3, 4), Arrays.asList()), user.devices.get(0).groups);
        assertEquals(Arrays.asList("Street 2"), user.devices.get(1).labels);
        assertEquals(User.Role.USER, Utils.parseUser(app, 0, "{\"uid\":1,\"role\":\"USER\"}").role);

        // No user comes back for an error reply, a reply without uid, or text that is not JSON.
        assertNull(Utils.parseUser(app, 0, "{\"error\":\"{\\\"code\\\":\\\"401\\\",\\\"message\\\":\\\"Wrong\\\"}\"}"));
        assertNull(Utils.parseUser(app, 0, "{\"login\":\"no uid\"}"));
        assertNull(Utils.parseUser(app, 0, "not json"));
    }

    @Test
    public void serversDatGivesNamedServersWithCategoriesAndCorrectsStoredOnes() throws Exception {
        // Stored before the file is read: a server named Second at index 0 and an unnamed one at
        // index 1.
        session().addServer("Second", "10.0.0.1", "1", "user", "User1234");
        session().addServer("", "10.0.0.2", "2", "user", "User1234");
        try (FileOutputStream out = app.openFileOutput("servers.dat", Context.MODE_PRIVATE)) {
            // A leading byte order mark is skipped and spaces around the colon are allowed. A line
            // with no quoted name is dropped, and an unknown category such as XYZ becomes OTH.
            out.write(("\uFEFFOTH\"First\" host1:9001\n"
                    + "app_name\"Second\" host2 : 9002\n"
                    + "a line without a name\n"
                    + "XYZ\"Third\" host3:9003\n").getBytes(StandardCharsets.UTF_8));
        }
        session().loadServers();
        // The map keeps the file's order.
        assertEquals(Arrays.asList("First", "Second", "Third"), Arrays.asList(session().getServers().keySet().toArray()));
        UserSession.ServerInfo first = session().getServers().get("First");
        assertEquals("host1", first.host);
        assertEquals("9001", first.port);
        assertEquals("OTH", first.category);
        assertEquals("app_name", session().getServers().get("Second").category);
        assertEquals("OTH", session().getServers().get("Third").category);
        // The stored server named Second takes host2 and 9002 from the file; the unnamed one keeps
        // its address.
        assertEquals("host2", session().getPreferences().getWampServer(0));
        assertEquals("9002", session().getPreferences().getWampPort(0));
        assertEquals("10.0.0.2", session().getPreferences().getWampServer(1));

        // With no file the list is empty rather than kept from before.
        app.deleteFile("servers.dat");
        session().loadServers();
        assertTrue(session().getServers().isEmpty());
    }

    @Test
    public void watchdogTellsNoInternetFromSilentServerAndReconnectWaitsForAScreen() throws Exception {
        int port = StandIn.start();
        // The list of servers is fetched over HTTP from the port one above the one StandIn.start
        // returns.
        String list = "http://127.0.0.1:" + (port + 1) + "/servers.dat";
        app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).edit().putString("pref_servers_url", list).commit();
        new Preferences(app).setServerName(0, "").setWampServer(0, "127.0.0.1").setWampPort(0, String.valueOf(port))
                .setLogin(0, "user").setPassword(0, "User1234", true);
        // The extra makes the screen load the server list before connecting.
        Intent intent = new Intent(app, PanelStateActivity.class).putExtra("PanelStateActivity.loadServers", true);
        ActivityController<PanelStateActivity> main = Robolectric.buildActivity(PanelStateActivity.class, intent).setup();
        assertTrue(StandIn.await(() -> session().getUser(0) != null));

        // no answer within 25 s and the list host unreachable: no internet, the connection is left
        app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).edit()
                .putString("pref_servers_url", "http://127.0.0.1:1/servers.dat").commit();
        session().startShortTimer(0);
        // 24 s of looper time without an answer shows no error yet; one more second crosses the
        // limit.
        idle(24000);
        assertFalse(session().panelPagerAdapter.getPages().get(0).hasError);
        idle(1000);
        assertTrue(StandIn.await(() -> app.getString(R.string.no_inet).equals(session().panelPagerAdapter.getPages().get(0).errorText)));
        // With no internet the link is kept.
        assertTrue(session().isLinked(0));

        // the list host reachable: the server is silent, its connection is stopped; the reconnect
        // waits while no screen is active and runs once one is
        app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).edit().putString("pref_servers_url", list).commit();
        // Paused, so no screen of the app is active when the connection is dropped.
        main.pause();
        session().startShortTimer(0);
        idle(25000);
        assertTrue(StandIn.await(() -> app.getString(R.string.no_mobis).equals(session().panelPagerAdapter.getPages().get(0).errorText)));
        assertTrue(StandIn.await(() -> !session().isLinked(0) && session().getUser(0) == null));
        // A further second with no screen active brings no reconnect.
        idle(1000);
        assertFalse(session().isLinked(0));
        main.resume();
        // Resuming the screen starts the reconnect within 200 ms of looper time.
        idle(200);
        assertTrue(StandIn.await(() -> session().getUser(0) != null));
    }

    private static void idle(long ms) {
        // Moves the main looper's clock and runs what falls due, so 25 s of timers take no real
        // time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

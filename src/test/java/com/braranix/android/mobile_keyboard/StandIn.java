package com.braranix.android.mobile_keyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.braranix.android.mobile_keyboard.activity.BaseActivity;
import com.braranix.android.mobile_keyboard.activity.PanelDetailsActivity;
import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.FingerPrintUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Test support: a fresh stand-in server (stubs/standin) on free loopback ports, the app logged in to it,
 * waiting on the main looper, and the app's process-wide state reset between tests.
 */
public final class StandIn {

    /**
     * Static helpers only; never instantiated.
     */
    private StandIn() {
    }

    /** Starts a stand-in server with the state of its data file; returns its WAMP port (HTTP is on the next one). */
    public static int start() throws Exception {
        while (true) {
            int port;
            // Port 0 lets the system pick a free port; the socket is closed at once so the server
            // can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The HTTP side takes port + 1, so that port must be free too.
            try (ServerSocket next = new ServerSocket(port + 1)) {
                // Closed here, before main, so port + 1 is released before the server binds it.
                // The block's own close would come too late.
                next.close();
                standin.Server.main(new String[]{String.valueOf(port)});
                return port;
            } catch (java.io.IOException taken) {
                // port + 1 is in use: try another pair
            }
        }
    }

    /** Runs the main looper, as the app's network replies need, until the condition holds or 10 s pass. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 10 000 ms, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper, where the app's replies are posted.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // Gives the network threads time to post their next replies.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Stores a connection to the stand-in on this port (user/User1234) and the server list's address, then opens
     * the main screen as at the app's next start (the session is built from the stored servers), as connection 0
     * when it is the only one.
     */
    public static ActivityController<PanelStateActivity> openLoggedIn(int port) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).edit()
                .putString("pref_servers_url", "http://127.0.0.1:" + (port + 1) + "/servers.dat").commit();
        UserSession.getInstance(app).addServer("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        // Dropping the singleton makes the next getInstance build the session from the stored
        // servers.
        ReflectionHelpers.setStaticField(UserSession.class, "instance", null);
        ActivityController<PanelStateActivity> main = Robolectric.buildActivity(PanelStateActivity.class,
                new Intent(app, PanelStateActivity.class).putExtra("PanelStateActivity.loadServers", true)).setup();
        // The server just added is the last one: index 0 when it is the only one.
        int index = UserSession.getInstance(app).getPreferences().countWampServers() - 1;
        if (!await(() -> UserSession.getInstance(app).getUser(index) != null)) throw new AssertionError("not logged in");
        return main;
    }

    /** Stops every connection of the test's session, lets their closes arrive, and forgets the app's singletons. */
    public static void reset() throws InterruptedException {
        UserSession session = ReflectionHelpers.getStaticField(UserSession.class, "instance");
        if (session != null) {
            int count = session.getPreferences().countWampServers();
            for (int i = 0; i < count; i++) {
                // The stop is marked as requested first; a plain stop is followed by the session's
                // reconnect.
                session.setStopRequested(i, true);
                session.stopConnection(i);
            }
            session.cancelAllTimers();
            session.cancelAllAlarms();
            // The result is ignored: after 10 s the reset goes on anyway.
            await(() -> {
                for (int i = 0; i < count; i++) if (session.isLinked(i)) return false;
                return true;
            });
            Thread.sleep(300); // so that no close of this test reaches the next one
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Cleared whether or not a session existed.
        ReflectionHelpers.setStaticField(UserSession.class, "instance", null);
        ReflectionHelpers.setStaticField(FingerPrintUtil.class, "instance", null);
        BaseActivity.isActive = false;
        PanelDetailsActivity.isOpen = false;
    }
}

package com.braranix.android.mobile_keyboard;

import android.os.Looper;

import org.robolectric.Shadows;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Test support: a fresh stand-in server (stubs/standin) on free loopback ports, and waiting on the main looper. */
public final class StandIn {

    private StandIn() {
    }

    /** Starts a stand-in server with the state of its data file; returns its WAMP port (HTTP is on the next one). */
    public static int start() throws Exception {
        while (true) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            try (ServerSocket next = new ServerSocket(port + 1)) {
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
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}

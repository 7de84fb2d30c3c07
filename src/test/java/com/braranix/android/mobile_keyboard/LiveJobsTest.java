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
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.activity.SettingsActivitySlide;
import com.braranix.android.mobile_keyboard.model.UserSession;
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

/** J35 (live events and command results on an open screen) and J36 (connection supervision). */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    private Context app;
    private int port;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushJobsTest.resetSession();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        UserSession.getInstance(app).disconnectAll();
        if (port != 0) standin.Server.shutdown(port);
        PushJobsTest.resetSession();
    }

    private static int armed(UserSession session, String panel, int group) {
        for (FilterData d : session.getUser(0).devices) {
            if (d.name.equals(panel)) return d.values.get(d.ids.indexOf(group));
        }
        return -1;
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing()) ? d : null;
    }

    /** The connection icon of page 0 of the main screen shows the theme's icon for this attribute. */
    private static boolean icon(Activity main, int attr) {
        TypedArray a = main.getTheme().obtainStyledAttributes(new int[] {attr});
        int res = a.getResourceId(0, 0);
        a.recycle();
        ImageView view = main.findViewById(R.id.connection);
        return view.getDrawable() != null && Shadows.shadowOf(view.getDrawable()).getCreatedFromResId() == res;
    }

    @Test
    public void j35PanelEventAndCommandResultsReachTheOpenScreen() throws Exception {
        port = StandIn.start();
        PanelStateActivity screen = PushJobsTest.connect(app, port, opened).get();
        UserSession session = UserSession.getInstance(app);
        assertEquals(0, armed(session, "1001", 1));

        Utils.sendCommand(0, screen, 49, "1001", 1, 0, "Arm", null);
        assertTrue(StandIn.await(() -> ShadowToast.getLatestToast() != null && armed(session, "1001", 1) == 1));
        assertEquals("Group House armed", toastText());
        assertEquals(1, session.getHolder(0).getCount());
        assertEquals("Group House armed by user", ((com.braranix.android.mobile_keyboard.model.Event) session.getHolder(0).getItem(0)).message);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.event_layout).getVisibility());
        assertEquals("1", ((TextView) screen.findViewById(R.id.event_text)).getText().toString());

        Utils.sendCommand(0, screen, 22, "1001", 1, 1, "Photo", null);
        assertTrue(StandIn.await(() -> shownDialog() != null));
        assertEquals(app.getString(R.string.photo_text),
                ((TextView) shownDialog().findViewById(R.id.text)).getText().toString());
        assertEquals(2, session.getHolder(0).getCount());
    }

    @Test
    public void j36StatusIconsAndReconnectAfterTheServerRestarts() throws Exception {
        port = StandIn.start();
        PanelStateActivity main = PushJobsTest.connect(app, port, opened).get();
        UserSession session = UserSession.getInstance(app);
        assertTrue(StandIn.await(() -> icon(main, R.attr.ic_connect_icon)));

        standin.Server.shutdown(port);
        assertTrue(StandIn.await(() -> !session.isConnected(0) && session.getUser(0) == null));
        // while it reconnects, the page shows the connecting icon
        assertTrue(StandIn.await(() -> icon(main, R.attr.ic_connecting_icon)));

        standin.Server.main(new String[] {String.valueOf(port)});
        assertTrue(StandIn.await(() -> session.isConnected(0) && session.getUser(0) != null));
        assertTrue(StandIn.await(() -> icon(main, R.attr.ic_connect_icon)));
    }
}

package com.braranix.android.mobile_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.model.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Jobs J11 to J18 (operating a panel) through the app's screens against a fresh stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {

    private Context app;
    private UserSession session;
    private PanelStateActivity main;

    @Before
    public void logIn() throws Exception {
        ShadowLog.stream = System.out;
        Field instance = UserSession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        int port = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("mobileKeyboard", 0).edit()
                .putString("pref_servers_url", "http://127.0.0.1:" + (port + 1) + "/servers.dat").commit();
        session = UserSession.getInstance(app);
        session.addServer("", "127.0.0.1", String.valueOf(port), "user", "User1234");
        instance.set(null, null); // as at a start with the connection stored
        session = UserSession.getInstance(app);
        main = Robolectric.buildActivity(PanelStateActivity.class, new Intent(app, PanelStateActivity.class)
                .putExtra("PanelStateActivity.loadServers", true)).setup().get();
        assertTrue(StandIn.await(() -> session.isConnected(0) && list().getCount() == 2));
    }

    private ExpandableListView list() {
        return main.findViewById(R.id.mainList);
    }

    private static void click(AdapterView<?> list, int n) {
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    /** J11 and J12: the group's quick sheet offers the panel's quick commands; Arm is sent and answered. */
    @Test
    public void quickSheetArmsGroup() throws Exception {
        click(list(), 1);
        assertTrue(StandIn.await(() -> view(R.id.in_secure_cmd_layout).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, view(R.id.sos_cmd_layout).getVisibility());
        view(R.id.in_secure_cmd_layout).performClick();
        StandIn.await(() -> view(R.id.confirm_btn) != null);
        view(R.id.confirm_btn).performClick();
        assertTrue(StandIn.await(() -> ShadowToast.getLatestToast() != null));
    }
}

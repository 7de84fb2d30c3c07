/*
 * Robolectric tests for the screens that work without any server: the settings screen, the camera
 * list and edit screens, and the theme switch on the panel screen. Each test builds real
 * activities and clicks their views, or calls the session directly. It fills dialogs through
 * helpers, then checks the latest toast, the stored preferences and the views, often on a freshly
 * built screen. StandIn.reset runs before and after every test, so each one gets a new UserSession
 * and a new preferences object. Helpers read only the latest toast, the latest dialog and the next
 * started-activity intent, so calls must follow the order in which the screens produce them.
 */
package com.braranix.android.mobile_keyboard;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.activity.CameraEditActivity;
import com.braranix.android.mobile_keyboard.activity.CameraListActivity;
import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.activity.SettingsActivitySlide;
import com.braranix.android.mobile_keyboard.model.CameraLink;
import com.braranix.android.mobile_keyboard.model.CameraLink.LinkType;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.provider.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CameraSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs on this device alone: settings, outputs, IP cameras, theme, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The Robolectric application, which the camera and theme tests also use for string lookups
     * and for the started-activity queue.
     */
    private Application app;
    /**
     * Taken from the session built right after the reset, so the assertions read the same store
     * that the screens write to.
     */
    private Preferences prefs;

    @Before
    public void fresh() throws Exception {
        // Must come before getInstance, because reset clears the UserSession singleton and the
        // next call then builds a fresh session.
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = UserSession.getInstance(app).getPreferences();
    }

    @After
    public void drop() throws Exception {
        // Stops any connections, timers and alarms the test started, so nothing reaches the next
        // test.
        StandIn.reset();
    }

    /**
     * Returns null when no toast has been shown yet. Otherwise it reads the text from the toast
     * view's R.id.toast_text, so it works only for toasts whose view contains that TextView. It
     * always reports the latest toast, so a check made after a step compares against whatever was
     * shown last.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static void idle() {
        // Runs every task already due on the main looper, such as posted dialog, toast or restart
        // work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Activity next(Class<? extends Activity> type) {
        // Each call takes one recorded intent, so calls must match the order of the startActivity
        // calls. If none is pending, the call fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the new activity through create, start and resume with the same intent, so
        // its extras reach it as they would on a device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        // The idle after the click lets work that the click posted finish before the caller
        // asserts.
        a.findViewById(id).performClick();
        idle();
    }

    private static boolean checked(Activity a, int id) {
        // The view under the id must be a CompoundButton, or the cast throws.
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /** Types into the fields of the open dialog (id, text, id, text ...) and presses its OK. */
    private static void dialog(Object... idsAndTexts) {
        // Arguments are read in pairs, i and i+1, so an odd count overruns the array. Ids must be
        // Integer and texts String, or the casts throw. For example, dialog(R.id.editAddress,
        // "601") sets one field and presses OK.
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) d.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        // Unlike click, no looper idle follows, so the next assertion sees only what the confirm
        // handler did at once.
        d.findViewById(R.id.confirmButton).performClick();
    }

    private Activity settings() {
        // A new instance on every call, so a second call shows what was stored rather than what
        // the first screen held.
        return Robolectric.buildActivity(SettingsActivitySlide.class).setup().get();
    }

    @Test
    public void togglesAndPickersAreKeptAndProtectionRowsNeedTheAppPassword() {
        Activity s = settings();
        // Each click flips one checkbox row. The rebuilt screen later expects vibration and sound
        // off and the other three on, so those two start out on.
        click(s, R.id.check_remember_gcm);
        click(s, R.id.check_vibration);
        click(s, R.id.check_sound);
        click(s, R.id.expand_groups);
        click(s, R.id.check_all);
        ((ViewGroup) s.findViewById(R.id.soundBtnGroup)).getChildAt(2).performClick();
        ((ViewGroup) s.findViewById(R.id.volumeCbGroup)).getChildAt(2).performClick();
        // The duration dialog refuses 601 with duration_err and keeps 30, which is shown later as
        // "30 " plus the seconds string.
        click(s, R.id.layout_duration);
        dialog(R.id.editAddress, "601");
        assertEquals(app.getString(R.string.duration_err), toast());
        dialog(R.id.editAddress, "30");
        // The event count refuses 301 with count_error and keeps 50.
        click(s, R.id.layout_event);
        dialog(R.id.editAddress, "301");
        assertEquals(app.getString(R.string.count_error), toast());
        dialog(R.id.editAddress, "50");

        // the first protection row asks for a new app password, then turns on
        click(s, R.id.protection_enter_layout);
        // With no app password stored yet, the old-password field is hidden and only the new and
        // confirm fields are used.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.old_pwd).getVisibility());
        dialog(R.id.new_pwd, "1234", R.id.conf_pwd, "1234");
        assertTrue(prefs.getBoolean("pref_protection_enter"));
        assertEquals("1234", prefs.getProtPassword());
        // The fingerprint row for entry becomes usable only once the entry row is on.
        assertTrue(s.findViewById(R.id.protection_enter_touch_layout).isEnabled());
        // another row only asks for it
        click(s, R.id.protection_alarm_layout);
        // Once an app password exists, a row shows only the old-password field. A wrong value,
        // 9999, leaves the alarm row off.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.new_pwd).getVisibility());
        dialog(R.id.old_pwd, "9999");
        assertEquals(app.getString(R.string.pwd_wrong), toast());
        assertFalse(prefs.getBoolean("pref_protection_alarm"));
        dialog(R.id.old_pwd, "1234");
        assertTrue(prefs.getBoolean("pref_protection_alarm"));

        // The third child (index 2) of each picker group is stored as 2.
        assertEquals(2, prefs.getSoundType());
        assertEquals(2, prefs.getVolume());
        assertEquals(30, prefs.getSoundDuration());
        assertEquals(50, prefs.getEventCount());
        // Rebuilt to prove that the toggles, pickers and texts come back from storage.
        s = settings();
        assertTrue(checked(s, R.id.check_remember_gcm));
        assertFalse(checked(s, R.id.check_vibration));
        assertFalse(checked(s, R.id.check_sound));
        assertTrue(checked(s, R.id.expand_groups));
        assertTrue(checked(s, R.id.check_all));
        assertTrue(checked(s, R.id.protection_enter));
        assertTrue(checked(s, R.id.protection_alarm));
        assertEquals("30 " + app.getString(R.string.seconds), ((TextView) s.findViewById(R.id.text_duration)).getText().toString());
        assertEquals("50", ((TextView) s.findViewById(R.id.text_event)).getText().toString());
    }

    @Test
    public void appPasswordAndForcePasswordFollowTheirRulesInTurn() {
        // The setters chain, returning the preferences. The app password starts as 1234, with the
        // entry row and its fingerprint row on.
        prefs.setProtPassword("1234").setBoolean("pref_protection_enter", true).setBoolean("pref_protection_enter_touch", true);
        Activity s = settings();
        click(s, R.id.title_enter_password);
        // Each row holds old, new, confirm and the expected error: an empty old password, a
        // three-digit new one, a wrong old one, and a mismatched confirmation. Only the toast text
        // is checked for these.
        Object[][] refused = {
                {"", "5678", "5678", R.string.pwd_empty},
                {"1234", "567", "567", R.string.pwd_short},
                {"1111", "5678", "5678", R.string.pwd_wrong},
                {"1234", "5678", "5679", R.string.pwd_conf}};
        for (Object[] r : refused) {
            dialog(R.id.old_pwd, r[0], R.id.new_pwd, r[1], R.id.conf_pwd, r[2]);
            assertEquals(app.getString((Integer) r[3]), toast());
        }
        // The stored 1234 still opens the change, so the refused rows left it unchanged.
        dialog(R.id.old_pwd, "1234", R.id.new_pwd, "5678", R.id.conf_pwd, "5678");
        assertEquals("5678", prefs.getProtPassword());
        // A successful change closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the first force password: no old one asked, must differ from the app password
        click(s, R.id.title_enter_password_force);
        // 5678 is now the app password, so the same value is refused as a force password with
        // force_pass_equals.
        dialog(R.id.new_pwd, "5678", R.id.conf_pwd, "5678");
        assertEquals(app.getString(R.string.force_pass_equals), toast());
        dialog(R.id.new_pwd, "4321", R.id.conf_pwd, "4321");
        assertEquals("4321", prefs.getForcePassword());
        // changing it needs the old force password
        click(s, R.id.title_enter_password_force);
        // 5678 is the app password, not the force password 4321, so it is refused as the old
        // value.
        dialog(R.id.old_pwd, "5678", R.id.new_pwd, "1111", R.id.conf_pwd, "1111");
        assertEquals(app.getString(R.string.pwd_wrong), toast());
        dialog(R.id.old_pwd, "4321", R.id.new_pwd, "1111", R.id.conf_pwd, "1112");
        assertEquals(app.getString(R.string.pwd_conf), toast());
        dialog(R.id.old_pwd, "4321", R.id.new_pwd, "1111", R.id.conf_pwd, "1111");
        assertEquals("1111", prefs.getForcePassword());
        // and the app password may not become the force password
        click(s, R.id.title_enter_password);
        // The reverse rule also applies: 1111 is the force password, so the app password stays
        // 5678.
        dialog(R.id.old_pwd, "5678", R.id.new_pwd, "1111", R.id.conf_pwd, "1111");
        assertEquals(app.getString(R.string.force_pass_equals), toast());
        assertEquals("5678", prefs.getProtPassword());

        // turning the entry row off also turns its fingerprint row off
        click(s, R.id.protection_enter_layout);
        // Turning a row off asks only for the app password.
        dialog(R.id.old_pwd, "5678");
        assertFalse(prefs.getBoolean("pref_protection_enter"));
        assertFalse(prefs.getBoolean("pref_protection_enter_touch"));
        assertFalse(s.findViewById(R.id.protection_enter_touch_layout).isEnabled());
    }

    @Test
    public void outputRangeIsSavedOnlyInOrderAndWithin1To36() {
        Activity s = settings();
        click(s, R.id.title_outputs);
        TextView start = s.findViewById(R.id.startOutput), end = s.findViewById(R.id.endOutput);
        // Each row holds start, end and the expected error. 10 to 5 is out of order, 0 is below
        // the range and 37 is above it.
        int[][] refused = {{10, 5, R.string.show_output_error}, {0, 5, R.string.show_output_error_num},
                {30, 37, R.string.show_output_error_num}};
        for (int[] r : refused) {
            start.setText(String.valueOf(r[0]));
            end.setText(String.valueOf(r[1]));
            start.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(app.getString(r[2]), toast());
            // After each refusal both fields go back to 1 and 36, so each row is checked from the
            // same state.
            assertEquals("1", start.getText().toString());
            assertEquals("36", end.getText().toString());
        }
        start.setText("3");
        end.setText("30");
        // The end field's NEXT action saves the range too, not just DONE on the start field.
        end.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(3, prefs.getOutputStart());
        assertEquals(30, prefs.getOutputEnd());
        click(s, R.id.confirmation_output);
        assertTrue(prefs.getBoolean("pref_confirm_output"));
    }

    @Test
    public void camerasGridAddPreviewEditAndDeleteWithTheirErrors() {
        Activity s = settings();
        click(s, R.id.title_ipcameras);
        click(s, R.id.layout_camera_count);
        // 6 is refused with camera_min_limit and 2 is stored as the horizontal count.
        dialog(R.id.editAddress, "6");
        assertEquals(app.getString(R.string.camera_min_limit), toast());
        dialog(R.id.editAddress, "2");
        click(s, R.id.layout_camera_count_vertical);
        dialog(R.id.editAddress, "4");
        assertEquals(2, prefs.getVideoHorizontal());
        assertEquals(4, prefs.getVideoVertical());
        // The camera list opens by intent, so next takes that intent and builds the list screen.
        click(s, R.id.title_camera_list);
        Activity list = next(CameraListActivity.class);
        // The empty-state view shows while no camera is stored.
        assertEquals(View.VISIBLE, list.findViewById(R.id.noData).getVisibility());

        click(list, R.id.add_button);
        Activity edit = next(CameraEditActivity.class);
        // Saving with no name is refused with error_msg_camera.
        click(edit, R.id.button1);
        assertEquals(app.getString(R.string.error_msg_camera), toast());
        ((TextView) edit.findViewById(R.id.edittext_camera)).setText("Gate");
        click(edit, R.id.edittext_url_low);
        dialog(R.id.url_compose, "rtsp://127.0.0.1/low", R.id.port, "554", R.id.user, "u", R.id.pass, "p");
        assertEquals("rtsp://u:p@127.0.0.1:554/low", ((TextView) edit.findViewById(R.id.edittext_url_low)).getText().toString());
        // the preview plays on the player stand-in
        click(edit, R.id.play1);
        // The error text staying hidden shows the preview started. The second click on play1 stops
        // it before the save.
        assertEquals(View.GONE, edit.findViewById(R.id.error_text1).getVisibility());
        click(edit, R.id.play1);
        click(edit, R.id.button1);
        assertEquals("rtsp://u:p@127.0.0.1:554/low", UserSession.getInstance(app).findCamera("Gate").getPreferredUrl());
        // The delete button appears only after the camera has been stored once.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.button3).getVisibility());

        // a second camera of the same name is refused
        click(list, R.id.add_button);
        // The list screen still records the add button's intent, so next opens a second edit
        // screen.
        Activity other = next(CameraEditActivity.class);
        ((TextView) other.findViewById(R.id.edittext_camera)).setText("Gate");
        click(other, R.id.edittext_url_high);
        ((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.check_compose)).setChecked(true);
        // With check_compose on, the plain url field is used instead of the composed parts.
        dialog(R.id.url, "10.0.0.9/high");
        click(other, R.id.button1);
        // The duplicate name is refused and the store still holds one camera.
        assertEquals(app.getString(R.string.error_msg_exist), toast());
        assertEquals(1, prefs.getCameras().size());

        // edit: renamed, with its links; then deleted after confirmation, links and all
        UserSession.getInstance(app).addLink(new CameraLink(0, "Gate", LinkType.OBJECT, "1001", -1, -1, "", ""));
        // Rebuilt so the list reads the stored camera. Row 0 is "Gate".
        list = Robolectric.buildActivity(CameraListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        // A null view is enough to fire the list's item listener for position 0, which opens the
        // edit screen for that camera.
        rows.performItemClick(null, 0, 0);
        edit = next(CameraEditActivity.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.button2).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.button3).getVisibility());
        assertEquals("rtsp://u:p@127.0.0.1:554/low", ((TextView) edit.findViewById(R.id.edittext_url_low)).getText().toString());
        ((TextView) edit.findViewById(R.id.edittext_camera)).setText("Porch");
        // The rename also relabels the camera's stored link, as the next two checks show.
        click(edit, R.id.button1);
        assertEquals(app.getString(R.string.camera_saved), toast());
        assertEquals("Porch", prefs.getCameras().get(0).label);
        assertEquals("Porch", prefs.getCameraLinks().get(0).label);
        // back with an empty name: the refused save keeps the screen and its edits
        ((TextView) edit.findViewById(R.id.edittext_camera)).setText("");
        // Back asks whether to save. Confirming with an empty name is refused, and the screen
        // stays open with its edits.
        edit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        assertFalse(edit.isFinishing());
        ((TextView) edit.findViewById(R.id.edittext_camera)).setText("Porch");
        click(edit, R.id.edittext_url_high);
        dialog(R.id.url_compose, "127.0.0.1/high");
        // Cancel on the delete confirmation keeps the camera. Confirm then removes the camera and
        // its links and closes the screen.
        click(edit, R.id.button3);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertEquals(1, prefs.getCameras().size());
        click(edit, R.id.button3);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        assertTrue(prefs.getCameras().isEmpty());
        assertTrue(prefs.getCameraLinks().isEmpty());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void cameraAndLinkStorageRefusesDuplicatesAndFollowsRenames() {
        UserSession session = UserSession.getInstance(app);
        CameraSource gate = new CameraSource("Gate", "", "cam/high", "rtsp://h/low", "", "", "", "", "", "", "", "n",
                true, false, 1, 2, 3, 4);
        // addCamera returns the new camera's index: 0 for the first, then 1.
        assertEquals(0, session.addCamera(gate));
        assertEquals(1, session.addCamera(new CameraSource("Yard", "", "", "rtsp://y", "", "", "", "", "", "", "", "", true, true, 0, 0, 0, 0)));
        CameraSource stored = session.getCamera(0);
        assertEquals("rtsp://h/low", stored.getPreferredUrl());
        assertEquals("rtsp://cam/high", stored.getFallbackUrl());
        assertTrue(session.hasCamera("Yard"));
        session.removeCamera("Yard");
        assertFalse(session.hasCamera("Yard"));
        assertNull(session.findCamera("Yard"));

        CameraLink object = new CameraLink(0, "Gate", LinkType.OBJECT, "1001", -1, -1, "", "");
        CameraLink group = new CameraLink(0, "Gate", LinkType.GROUP, "1001", 1, -1, "", "House");
        CameraLink zone = new CameraLink(0, "Gate", LinkType.ZONE, "1001", 1, 2, "Hall", "House");
        assertTrue(session.addLink(object));
        assertTrue(session.addLink(group));
        assertTrue(session.addLink(zone));
        assertTrue(session.addLink(new CameraLink(0, "Yard", LinkType.OBJECT, "1001", -1, -1, "", "")));
        // This differs from group only in its last argument and is still refused, so that argument
        // does not count toward sameness. Changing the first argument to 1 makes it new.
        assertFalse(session.addLink(new CameraLink(0, "Gate", LinkType.GROUP, "1001", 1, -1, "", "")));
        assertTrue(session.addLink(new CameraLink(1, "Gate", LinkType.GROUP, "1001", 1, -1, "", "")));
        // Index 3 belongs to the Yard link, so the Gate links sit at 0, 1, 2 and 4.
        assertEquals(java.util.Arrays.asList(0, 1, 2, 4), session.getLinkIndices("Gate"));
        // replacing a link by itself is allowed, by another link's twin is not
        assertTrue(session.replaceLink(1, group));
        assertFalse(session.replaceLink(1, zone));
        assertEquals(LinkType.ZONE, prefs.getCameraLinks().get(2).type);
        assertEquals("Hall", prefs.getCameraLinks().get(2).zoneName);
        // This leaves three Gate links, which the rename moves to Door. Removing Door's links
        // leaves only the Yard link.
        session.removeLink(zone);
        session.renameLinks("Gate", "Door");
        assertTrue(session.getLinks("Gate").isEmpty());
        assertEquals(3, session.getLinks("Door").size());
        session.removeLinksForCamera("Door");
        assertEquals(1, prefs.getCameraLinks().size());
        assertEquals("Yard", prefs.getCameraLinks().get(0).label);
    }

    @Test
    public void themeSwitchRedrawsThePanelScreenInTheOtherPalette() {
        Activity light = Robolectric.buildActivity(PanelStateActivity.class).setup().get();
        // The panel screen opens in the light palette here, since no theme has been chosen yet.
        int lightBackground = background(light);
        // Choosing dark stores DarkTheme, finishes this screen and starts a new panel screen,
        // which next then takes.
        click(light, R.id.side_menu_theme_dark);
        assertEquals(R.style.DarkTheme, prefs.getCurrTheme());
        assertTrue(light.isFinishing());
        Activity dark = next(PanelStateActivity.class);
        assertNotEquals(lightBackground, background(dark));
        Activity settings = settings();
        // A screen built after the switch uses the same dark background as the restarted panel
        // screen.
        assertEquals(background(dark), background(settings));
        click(settings, R.id.side_menu_theme_light);
        assertEquals(R.style.LightTheme, prefs.getCurrTheme());
        assertEquals(lightBackground, background(next(PanelStateActivity.class)));
    }

    private static int background(Activity a) {
        // With resolveRefs set to true, a color attribute ends up with its packed ARGB value in
        // data, which the comparisons then use.
        TypedValue value = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.appMainBg, value, true);
        return value.data;
    }

    @Test
    public void aboutShowsTheVersionDeveloperAndPrivacyText() {
        Activity s = settings();
        click(s, R.id.title_about);
        // The about section shows after its title is clicked. Its version, developer and privacy
        // texts are read straight from the views.
        assertEquals("1.0", ((TextView) s.findViewById(R.id.ab_ver_data)).getText().toString());
        assertEquals("Developer", ((TextView) s.findViewById(R.id.ab_dev_title)).getText().toString());
        assertTrue(((TextView) s.findViewById(R.id.ab_privacy)).getText().toString().startsWith("Privacy policy"));
    }
}

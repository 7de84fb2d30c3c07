/*
 * Drives the app's screens under Robolectric against a server that StandIn resets and starts
 * before each test, and checks what the user sees and which command replies are broadcast. Each
 * test logs in, opens a group's quick sheet from the main list, and goes from there to the details
 * tabs or the older whole screens. Commands go to the server, and its replies come back as
 * CommandReceiver broadcasts that replies() collects in order. Most steps that depend on the
 * server wait on a condition through StandIn.await, and the main looper is idled by hand so posted
 * work runs at a known point.
 */
package com.braranix.android.mobile_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.braranix.android.mobile_keyboard.activity.PanelDetailsActivity;
import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.receiver.CommandReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import unnamed.CommandExecFragment;
import unnamed.NewEventsFragment;
import unnamed.PanelAlarmFragment;
import unnamed.PanelOutputsFragment;
import unnamed.PickerCallback;
import unnamed.ProgressFragment;
import unnamed.ZoneMainFragment;

/** Operating a panel through the app's screens against a fresh stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {

    /**
     * The application context, used to read string resources and the broadcasts sent through it.
     */
    private Context app;
    /**
     * Session of the logged-in user; tests read its store and preferences and change them in place
     * to set up cases.
     */
    private UserSession session;
    /**
     * The main screen of the current login; detailsRecreatedKeepTheirConnection replaces it with a
     * second login.
     */
    private PanelStateActivity main;
    /**
     * Kept so that details() and open() can pause and stop the main screen before another screen
     * takes over.
     */
    private org.robolectric.android.controller.ActivityController<PanelStateActivity> mainScreen;
    /**
     * Set by details() so that a test can later pause, stop, destroy or recreate the details
     * screen it opened.
     */
    private org.robolectric.android.controller.ActivityController<PanelDetailsActivity> detailsScreen;

    /**
     * Resets StandIn before starting it, so no state from an earlier test remains. The wait passes
     * only once connection 0 is up and the main list shows both objects, which sheet() relies on
     * when it clicks fixed positions.
     */
    @Before
    public void logIn() throws Exception {
        StandIn.reset();
        int port = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        mainScreen = StandIn.openLoggedIn(port);
        main = mainScreen.get();
        session = UserSession.getInstance(app);
        assertTrue(StandIn.await(() -> session.isConnected(0) && list().getCount() == 2));
    }

    /**
     * Resets StandIn again so the next test's logIn starts from an empty server.
     */
    @After
    public void disconnect() throws Exception {
        StandIn.reset();
    }

    private ExpandableListView list() {
        return main.findViewById(R.id.mainList);
    }

    /**
     * Child views are indexed from the first visible row, so the adapter position is shifted by
     * getFirstVisiblePosition; with the first visible row at 0, position 1 is child 1.
     */
    private static void click(AdapterView<?> list, int n) {
        list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
    }

    /** Opens the quick sheet of group 1 of object 1001 (house) or of object 2002's only group (office). */
    private void sheet(boolean house) throws Exception {
        // With group 0 expanded its first child sits right after it, so the packed child (0, 0)
        // maps to flat position 1. The idle lets the list lay out that child row before it is
        // clicked.
        if (house) {
            list().expandGroup(0);
            shadowOf(Looper.getMainLooper()).idle();
            click(list(), list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)));
        } else {
            // With no group expanded, flat position 1 is the second object's row.
            click(list(), 1);
        }
        // The sheet counts as open only when its "more" row exists and is visible.
        assertTrue(StandIn.await(() -> main.findViewById(R.id.more_cmd_layout) != null
                && main.findViewById(R.id.more_cmd_layout).getVisibility() == View.VISIBLE));
    }

    /** The group's details on the given tab, as the sheet's "more" and the other screens open them. */
    private PanelDetailsActivity details(boolean house, int page) throws Exception {
        // The page index is added to the intent that "more" started, so a test can open any tab
        // without tapping through the pager.
        sheet(house);
        main.findViewById(R.id.more_cmd_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PanelDetailsActivity.class.getName(), intent.getComponent().getClassName());
        intent.putExtra("command_page_index", page);
        // The main screen is paused and stopped first, as when the user leaves it for the details
        // screen.
        mainScreen.pause().stop();
        // setup() takes the activity through create, start and resume, and the idle then runs what
        // those steps posted.
        detailsScreen = Robolectric.buildActivity(PanelDetailsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return detailsScreen.get();
    }

    /** Runs r with the main looper's queue held, so that what r posts comes before a reply the server sends meanwhile. */
    private static void inOrder(Runnable r) {
        synchronized (Looper.getMainLooper().getQueue()) {
            r.run();
        }
    }

    private static void confirm(Activity screen) {
        screen.findViewById(R.id.confirm_btn).performClick();
    }

    /**
     * Returns the first fragment of the given type in the activity's fragment manager, and fails
     * the test naming that type when there is none.
     */
    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The alarm tab's list, once its one button has loaded. */
    private static ListView alarmRows(FragmentActivity details) throws InterruptedException {
        // Waits for exactly one row, since the tests that use it tap row 0.
        ListView rows = page(details, PanelAlarmFragment.class).getView().findViewById(R.id.listview);
        assertTrue(StandIn.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1));
        return rows;
    }

    /**
     * Three cases: no toast yet gives null; a toast without a custom view gives its plain text;
     * otherwise the text of its toast_text view.
     */
    private static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        if (ShadowToast.getLatestToast().getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /**
     * Compares the latest toast against the resource's text, so any earlier toast with other text
     * does not satisfy it.
     */
    private boolean awaitToast(int resId) throws InterruptedException {
        String text = app.getString(resId);
        return StandIn.await(() -> text.equals(toast()));
    }

    /** The command replies sent so far (CommandReceiver.action_command_response), oldest first. */
    private List<Intent> replies() {
        // Application broadcasts of every action are recorded, so only those with the command
        // response action are kept, in the order they were sent.
        List<Intent> all = new java.util.ArrayList<>();
        for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents()) {
            if (CommandReceiver.action_command_response.equals(i.getAction())) all.add(i);
        }
        return all;
    }

    /**
     * count is one-based: awaitReply(2) waits for at least two replies and returns the one at
     * index 1.
     */
    private Intent awaitReply(int count) throws InterruptedException {
        assertTrue(StandIn.await(() -> replies().size() >= count));
        return replies().get(count - 1);
    }

    // ---- one test per job

    /** The sheet shows only the quick commands the group offers; Arm is sent and its result shown. */
    @Test
    public void quickSheetArmsGroup() throws Exception {
        // Office's group offers Arm and Disarm but not SOS or stay-home, so only some command rows
        // are visible.
        sheet(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.in_secure_cmd_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sos_cmd_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.stay_home_cmd_layout).getVisibility());
        main.findViewById(R.id.in_secure_cmd_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the arm row adds a CommandExecFragment; the idle above lets that add run before
        // it is looked up.
        CommandExecFragment command = page(main, CommandExecFragment.class);
        confirm(main);
        // a reply that comes back before the progress overlay's add has run closes the sheet
        ReflectionHelpers.<PickerCallback>getField(command, "callback").onCommandResult(null, null);
        // The idle then runs the queued overlay add after the early result, and the toast must
        // still show the armed text.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StandIn.await(() -> "Group Office armed".equals(toast())));
        // The broadcast reply to this arm command carries command id 52.
        assertEquals(52, awaitReply(1).getIntExtra(CommandReceiver.extra_command_id, 0));
    }

    /** Disarm under the app password (or the fingerprint preference without hardware): empty and wrong refused, the user code sends 0, the secondary code 2. */
    @Test
    public void disarmNeedsAppPassword() throws Exception {
        // The preference setters chain, setting the protection flag, the user code and the
        // secondary code in one statement.
        session.getPreferences().setBoolean("pref_protection_alarm", true)
                .setProtPassword("Abc12345").setForcePassword("Adm12345");
        // codes and flags are paired by index: -1 marks a code that must be refused, otherwise the
        // expected extra_num of the reply.
        String[] codes = {"", "wrong", "Abc12345", "Adm12345"};
        int[] flags = {-1, -1, 0, 2};
        // Counts only the codes that were sent, so awaitReply asks for the right reply number; it
        // reaches 2 after the loop.
        int sent = 0;
        for (int i = 0; i < codes.length; i++) {
            // The sheet is reopened each time, since a refused or sent command leaves it.
            sheet(false);
            main.findViewById(R.id.disarm_cmd_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, main.findViewById(R.id.cmdPassLayout).getVisibility());
            ((TextView) main.findViewById(R.id.cmdPassEditText)).setText(codes[i]);
            confirm(main);
            // i 0 (empty) gets the "password needed" toast and i 1 gets "wrong password"; the
            // dialog is then cancelled so the next pass starts clean.
            if (flags[i] < 0) {
                assertTrue(awaitToast(i == 0 ? R.string.password_prot_text : R.string.pwd_wrong));
                main.findViewById(R.id.cancel_btn).performClick();
            } else {
                // i 2 sends extra_num 0 and i 3 sends 2, both with command id 53.
                Intent reply = awaitReply(++sent);
                assertEquals(53, reply.getIntExtra(CommandReceiver.extra_command_id, 0));
                assertEquals(flags[i], reply.getIntExtra(CommandReceiver.extra_num, -1));
            }
            // Runs what the cancel or the send posted before the next sheet is opened.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The two refused codes sent nothing.
        assertEquals(2, replies().size());

        // the fingerprint preference alone, with no fingerprint hardware, asks for the code too
        session.getPreferences().setBoolean("pref_protection_alarm", false).setBoolean("pref_protection_alarm_touch", true);
        sheet(false);
        main.findViewById(R.id.disarm_cmd_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.cmdPassLayout).getVisibility());
        ((TextView) main.findViewById(R.id.cmdPassEditText)).setText("Abc12345");
        confirm(main);
        // This is the third reply; the user code again gives extra_num 0.
        assertEquals(0, awaitReply(3).getIntExtra(CommandReceiver.extra_num, -1));

        // and so does the older command screen
        sheet(false);
        // The sheet is opened first so the session's store holds the office group that the older
        // screen shows.
        Activity commands = open(com.braranix.android.mobile_keyboard.activity.CommandControlActivityCustom.class);
        // The row of command 53 has view id 53 + 10000; waiting for it means the command list has
        // loaded.
        assertTrue(StandIn.await(() -> commands.findViewById(53 + 10000) != null));
        commands.findViewById(53 + 10000).findViewWithTag("BUTTON").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirmButton).performClick();
        // On the older screen the password field appears only after the confirm button of its
        // dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.password_layout).getVisibility());
    }

    /** The commands tab sends the outlet picker's choice + 1, and command 22's photo is offered. */
    @Test
    public void commandsTabPickers() throws Exception {
        // Tab 0 of the house group holds the command grid.
        PanelDetailsActivity details = details(true, 0);
        assertTrue(StandIn.await(() -> ((AdapterView<?>) details.findViewById(R.id.commandGrid)).getCount() > 0));
        AdapterView<?> grid = details.findViewById(R.id.commandGrid);
        int outputOn = -1, photo = -1;
        // Finds the grid positions of commands 43 and 22; each stays -1 when the grid lacks that
        // command.
        for (int i = 0; i < grid.getCount(); i++) {
            int code = ((unnamed.CommandIcon) grid.getItemAtPosition(i)).command;
            if (code == 43) outputOn = i;
            if (code == 22) photo = i;
        }
        click(grid, outputOn);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner outlets = details.findViewById(R.id.cmdSpinner);
        // The outlet picker lists 36 outputs; index 2 is output 3, so the choice plus one gives
        // extra_num 3.
        assertEquals(36, outlets.getCount());
        assertEquals("Output 3 - Siren", outlets.getItemAtPosition(2));
        outlets.setSelection(2);
        confirm(details);
        // Only reply 1 so far, sent for output 3.
        assertEquals(3, awaitReply(1).getIntExtra(CommandReceiver.extra_num, 0));
        assertTrue(StandIn.await(() -> toast() != null && toast().contains("Siren switched on")));

        click(grid, photo);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner cameras = details.findViewById(R.id.cmdSpinner);
        // The camera picker lists 16 entries; index 1 sends extra_num 2 as the second reply.
        assertEquals(16, cameras.getCount());
        cameras.setSelection(1);
        confirm(details);
        assertEquals(2, awaitReply(2).getIntExtra(CommandReceiver.extra_num, 0));
        // The photo dialog counts only when it is showing and its text view holds the photo_text
        // string.
        assertTrue(StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null
                && app.getString(R.string.photo_text).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString())));
    }

    /** The state tab shows the group; the connection icon reloads the state from the server. */
    @Test
    public void stateTabAndReload() throws Exception {
        // Tab 2 of the office group shows its state.
        PanelDetailsActivity details = details(false, 2);
        assertTrue(StandIn.await(() -> "5 Mill Road, office 3, 3.01".equals(
                String.valueOf(((TextView) details.findViewById(R.id.deviceText)).getText()))));
        assertEquals("Office", ((TextView) details.findViewById(R.id.panel_name)).getText().toString());
        // The store is captured by reference so the wait below can tell that a reload replaced it
        // with a new object.
        unnamed.DeviceState before = session.store;
        details.findViewById(R.id.connection).performClick();
        // The connection icon is disabled while the reload runs; it is enabled again once the
        // reply has been applied.
        assertTrue(StandIn.await(() -> session.store != before && details.findViewById(R.id.connection).isEnabled()));
        assertEquals("2002", session.store.name);
    }

    /** A zone is switched off, then offered "on"; an armed group refuses; the signal reload answers. */
    @Test
    public void zonesTabSwitchesZone() throws Exception {
        // Tab 3 of the house group lists its four zones.
        PanelDetailsActivity details = details(true, 3);
        ZoneMainFragment zones = page(details, ZoneMainFragment.class);
        ListView rows = zones.getView().findViewById(R.id.listview);
        assertTrue(StandIn.await(() -> rows.getCount() == 4));
        // Row 0 is zone 1, so the off command is sent with extra_num 1 and command id 57.
        click(rows, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.zone_off_command) + "?", ((TextView) details.findViewById(R.id.text)).getText().toString());
        details.findViewById(R.id.confirmButton).performClick();
        Intent reply = awaitReply(1);
        assertEquals(57, reply.getIntExtra(CommandReceiver.extra_command_id, 0));
        assertEquals(1, reply.getIntExtra(CommandReceiver.extra_num, 0));
        // the reply reloads the details; zone 1 is now off (condition 7) and is offered "on"
        assertTrue(StandIn.await(() -> session.store.outputGroup.items != null && session.store.outputGroup.items.get(0).type == 7
                && ((ListView) zones.getView().findViewById(R.id.listview)).getCount() == 4));
        click(zones.getView().findViewById(R.id.listview), 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView question = null;
        // The confirmation is a ConfirmDialogFragment; the last one found in the manager's list is
        // read.
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof unnamed.ConfirmDialogFragment) question = f.getView().findViewById(R.id.text);
        }
        assertEquals(app.getString(R.string.zone_on) + "?", question.getText().toString());

        Button reload = zones.getView().findViewById(R.id.reloadButton);
        // The signal panel is visible for this group, so its reload button can be tested.
        assertEquals(View.VISIBLE, zones.getView().findViewById(R.id.rssiPanel).getVisibility());
        reload.performClick();
        // The button shows the wait text as soon as it is tapped, before any reply.
        assertEquals(app.getString(R.string.wait), reload.getText().toString());
        // The button is enabled again once the signal reply is in, and a toast then reports the
        // signal.
        assertTrue(StandIn.await(() -> reload.isEnabled()));
        assertTrue(StandIn.await(() -> toast() != null && toast().startsWith("Zone signal:")));

        // With the group flagged as enabled, a zone tap is refused with the zone_alert toast and
        // sends nothing.
        session.store.outputGroup.enabled = true; // as when the group is armed
        click(zones.getView().findViewById(R.id.listview), 1);
        assertTrue(awaitToast(R.string.zone_alert));

        // refreshes without the zone commands, then without zones: taps ask nothing, the old rows go
        session.store.outputGroup.enabled = false;
        // Commands 57 and 58 are removed from the store so that onCancel refreshes the tab without
        // them.
        session.store.commands.removeIf(c -> c.command == 57 || c.command == 58);
        zones.onCancel();
        // An unchanged fragment count after the tap shows that no confirmation was added.
        int shown = details.getSupportFragmentManager().getFragments().size();
        click(zones.getView().findViewById(R.id.listview), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, details.getSupportFragmentManager().getFragments().size());
        // With no zones at all, the refresh hides the list.
        session.store.outputGroup.items = null;
        zones.onCancel();
        assertEquals(View.GONE, zones.getView().findViewById(R.id.listview).getVisibility());
    }

    /** Outputs within the range; a tap switches one on, and with the setting asks first. */
    @Test
    public void outputsTabSwitchesOutput() throws Exception {
        // The output range 1 to 2 leaves two rows in the outputs tab.
        session.getPreferences().setOutputStart(1).setOutputEnd(2);
        PanelDetailsActivity details = details(true, 6);
        PanelOutputsFragment outputs = page(details, PanelOutputsFragment.class);
        ListView rows = outputs.getView().findViewById(R.id.listview);
        assertTrue(StandIn.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2));
        // Gate is off, so the tap sends command 43 for output 1 at once, with no confirmation.
        click(rows, 0); // Gate, off
        Thread.sleep(500); // the reply and the event it causes both wait, and both reload the group
        // The idle runs inside inOrder so that both late replies are handled in one pass, with no
        // other server message in between.
        inOrder(() -> shadowOf(Looper.getMainLooper()).idle());
        Intent reply = awaitReply(1);
        assertEquals(43, reply.getIntExtra(CommandReceiver.extra_command_id, 0));
        assertEquals(1, reply.getIntExtra(CommandReceiver.extra_num, 0));

        // From here, output taps ask for confirmation before anything is sent.
        session.getPreferences().setBoolean("pref_confirm_output", true);
        // Waits until the group has reloaded with output 1 on, so the state the next tap sees is
        // current.
        assertTrue(StandIn.await(() -> rows.getAdapter().getCount() == 2 && session.store.outputs.get(0).state == 1));
        assertTrue(StandIn.await(() -> details.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof ProgressFragment))); // no overlay left over the screen
        click(rows, 1); // Porch light, on
        shadowOf(Looper.getMainLooper()).idle();
        // Still one reply: with the setting on, the tap only asked.
        assertEquals(1, replies().size());
        details.findViewById(R.id.confirmButton).performClick();
        // Porch light is on, so confirming sends command 44 for output 2.
        reply = awaitReply(2);
        assertEquals(44, reply.getIntExtra(CommandReceiver.extra_command_id, 0));
        assertEquals(2, reply.getIntExtra(CommandReceiver.extra_num, 0));
    }

    /** An alarm button test: started, the press and the restore reported by the panel's events. */
    @Test
    public void alarmButtonTest() throws Exception {
        session.cancelAllAlarms(); // as a stop of the app's service earlier in this process
        // Tab 5 of the house group holds the alarm buttons.
        PanelDetailsActivity details = details(true, 5);
        ListView rows = alarmRows(details);
        assertEquals("Panic button", ((unnamed.ZoneEntry) rows.getAdapter().getItem(0)).name);
        click(rows, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        // Three stages in order: the test is shown as started on the screen, then a dialog reports
        // the press and then the restore.
        assertTrue(StandIn.await(() -> shows(details, R.string.alarm_started)));
        assertTrue(StandIn.await(() -> alarmMessage(R.string.alarm_get)));
        assertTrue(StandIn.await(() -> alarmMessage(R.string.alarm_succ)));
    }

    /** Replies to the tabs and to an alarm button test that come after the user left the screen. */
    @Test
    public void repliesAfterLeavingDetails() throws Exception {
        // Tab 5, with the alarm test's confirmation open when the block below runs.
        PanelDetailsActivity details = details(true, 5);
        ListView rows = alarmRows(details);
        click(rows, 0);
        androidx.viewpager.widget.ViewPager pager = details.findViewById(R.id.view_pager);
        // Inside inOrder the confirm, the tab switches, the back press and the destroy all happen
        // before any reply to them is handled.
        inOrder(() -> {
            ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
            // Switching to tabs 6, 4, 1 and 5 makes each of them send its own request whose reply
            // arrives after the screen is gone.
            for (int tab : new int[] {6, 4, 1, 5}) pager.setCurrentItem(tab);
            details.findViewById(R.id.back_button).performClick();
            detailsScreen.pause().stop().destroy();
        });
        // Gives the server time to answer before the late replies are dispatched; the test passes
        // as long as handling them throws nothing.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the activity's whole view tree for a TextView showing exactly the resource's text.
     */
    private boolean shows(Activity activity, int resId) {
        return hasText(activity.getWindow().getDecorView(), app.getString(resId));
    }

    /**
     * Looks only at the latest dialog, and only while it is showing.
     */
    private boolean alarmMessage(int resId) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && hasText(d.getWindow().getDecorView(), app.getString(resId));
    }

    /**
     * Depth-first search that stops at the first TextView whose text equals the string exactly.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (hasText(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The event types load with the user's choice; a new choice is saved and comes back on reload. */
    @Test
    public void newEventsTabSavesChoice() throws Exception {
        // Tab 4 of the house group lists the 16 event types.
        PanelDetailsActivity details = details(true, 4);
        NewEventsFragment newEvents = page(details, NewEventsFragment.class);
        ListView rows = newEvents.getView().findViewById(R.id.listview);
        assertTrue(StandIn.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 16));
        // Row 0 is chosen and row 1 is not; the test inverts both before submitting.
        unnamed.EventItem alarm = (unnamed.EventItem) rows.getAdapter().getItem(0);
        unnamed.EventItem fault = (unnamed.EventItem) rows.getAdapter().getItem(1);
        assertTrue(alarm.active);
        assertFalse(fault.active);
        alarm.active = false;
        fault.active = true;
        newEvents.getView().findViewById(R.id.submitButton).performClick();
        assertTrue(awaitToast(R.string.subscrbe_set_ok));
        // onCancel reloads the tab from the server.
        newEvents.onCancel();
        // Row 1 must be a new object, so the states checked come from the reload and not from the
        // edited items.
        assertTrue(StandIn.await(() -> rows.getAdapter().getItem(1) != fault
                && ((unnamed.EventItem) rows.getAdapter().getItem(1)).active
                && !((unnamed.EventItem) rows.getAdapter().getItem(0)).active));
    }

    /** The details' first state request fails, or is answered after the screen was left: no crash, no overlay left. */
    @Test
    public void detailsFirstReplyAfterFailureOrLeaving() throws Exception {
        // The sheet is opened first so the store holds the office group whose id is changed below.
        sheet(false);
        session.store.outputGroup.id = 9; // a group the server no longer has
        open(PanelDetailsActivity.class);
        // The server's error for the missing group is shown as a toast ending in its message.
        assertTrue(StandIn.await(() -> toast() != null && toast().endsWith("No group 9 in object 2002")));

        // The group id is set back so the second details screen's request succeeds.
        session.store.outputGroup.id = 1;
        org.robolectric.android.controller.ActivityController<PanelDetailsActivity> left = Robolectric.buildActivity(
                PanelDetailsActivity.class, new Intent(app, PanelDetailsActivity.class).putExtra("ConnectivityService.extra_index", 0));
        // Inside inOrder the screen is created, paused, has its state saved and is stopped before
        // the first state reply can be handled.
        inOrder(() -> left.setup().pause().saveInstanceState(new android.os.Bundle()).stop());
        // The reply still fills the group's name, and no progress overlay stays on the stopped
        // screen.
        assertTrue(StandIn.await(() -> session.store.outputGroup.name != null && left.get().getSupportFragmentManager()
                .getFragments().stream().noneMatch(f -> f instanceof ProgressFragment)));
    }

    /** "More" tapped again before the details screen has opened, the first time in the app's process. */
    @Test
    public void detailsStartedTwiceBeforeOpening() throws Exception {
        // The static viewPager field is null here, as before any details screen was built in the
        // process.
        ReflectionHelpers.setStaticField(PanelDetailsActivity.class, "viewPager", null); // no details screen built yet
        sheet(false);
        main.findViewById(R.id.more_cmd_layout).performClick();
        sheet(false);
        main.findViewById(R.id.more_cmd_layout).performClick();
        // The first started activity is read and must be the details screen.
        assertEquals(PanelDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The details of a second connection's group, recreated by the system (rotation), load that connection's events. */
    @Test
    public void detailsRecreatedKeepTheirConnection() throws Exception {
        // A second login, to the port stored in the preferences for connection 0, becomes
        // connection 1.
        mainScreen = StandIn.openLoggedIn(Integer.parseInt(session.getPreferences().getWampPort(0))); // connection 1
        main = mainScreen.get();
        session = UserSession.getInstance(app);
        assertTrue(StandIn.await(() -> session.isConnected(0) && list().getCount() == 2));
        sheet(true);
        main.findViewById(R.id.more_cmd_layout).performClick();
        // The extras send the details screen to connection 1 and tab 1, where the events are
        // listed.
        Intent intent = shadowOf(main).getNextStartedActivity().putExtra("ConnectivityService.extra_index", 1)
                .putExtra("command_page_index", 1);
        detailsScreen = Robolectric.buildActivity(PanelDetailsActivity.class, intent).setup();
        assertTrue(StandIn.await(() -> eventRows(detailsScreen.get()) == 4));
        // Connection 0 is stopped and its loss awaited, so the recreated screen can load the
        // events only through connection 1.
        session.setStopRequested(0, true);
        session.stopConnection(0);
        assertTrue(StandIn.await(() -> !session.isLinked(0)));
        // recreate() rebuilds the activity from its saved state, as a rotation does; the four
        // event rows must come back.
        detailsScreen.recreate();
        assertTrue(StandIn.await(() -> eventRows(detailsScreen.get()) == 4));
    }

    /**
     * An adapter not yet set counts as zero rows.
     */
    private static int eventRows(FragmentActivity details) {
        ListView list = page(details, unnamed.PanelEventsFragment.class).getView().findViewById(R.id.listview);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    // ---- the rules these jobs rest on

    /** Command protection: ready and unprotected sends disarm at once with 2; the user code sends 2 when ready; SOS sends 2. */
    @Test
    public void commandFlagRules() throws Exception {
        // With the session ready and no protection set, tapping Disarm sends at once with
        // extra_num 2.
        session.setReady(true);
        sheet(false);
        main.findViewById(R.id.disarm_cmd_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reply = awaitReply(1); // no confirm pressed
        assertEquals(53, reply.getIntExtra(CommandReceiver.extra_command_id, 0));
        assertEquals(2, reply.getIntExtra(CommandReceiver.extra_num, -1));

        // With protection on and the session still ready, the user code sends 2, where
        // disarmNeedsAppPassword gets 0.
        session.getPreferences().setBoolean("pref_protection_alarm", true).setProtPassword("Abc12345");
        sheet(false);
        main.findViewById(R.id.disarm_cmd_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) main.findViewById(R.id.cmdPassEditText)).setText("Abc12345");
        confirm(main);
        assertEquals(2, awaitReply(2).getIntExtra(CommandReceiver.extra_num, -1));

        // SOS is tapped on the house group, whose sheet offers it, and after confirm sends command
        // 54 with extra_num 2.
        sheet(true);
        main.findViewById(R.id.sos_cmd_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(main);
        reply = awaitReply(3);
        assertEquals(54, reply.getIntExtra(CommandReceiver.extra_command_id, 0));
        assertEquals(2, reply.getIntExtra(CommandReceiver.extra_num, -1));
    }

    /** The command result: a server error shows the command without resend; code 17 offers the resend, which sends again. */
    @Test
    public void commandErrorAndResend() throws Exception {
        // Tab 0 of the house group, the screen that handles the command result.
        PanelDetailsActivity details = details(true, 0);
        // output 9 does not exist: the server's error comes back with its code, shown without resend
        com.braranix.android.mobile_keyboard.util.Utils.sendCommand(0, details, 43, "1001", 1, 9, "Output on", null);
        Intent error = awaitReply(1);
        assertTrue(error.getBooleanExtra(CommandReceiver.extra_error, false));
        assertEquals("404", error.getStringExtra(CommandReceiver.extra_error_code));
        assertTrue(StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog shown = ShadowDialog.getLatestDialog();
        // The shown text is built from the command name, object, group and number passed above,
        // followed by the server's message.
        assertEquals("\"Output on, object 1001, group 1, no. 9\".\nNo output 9",
                ((TextView) shown.findViewById(R.id.text2)).getText().toString());
        // For this error code the resend button is hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.confirmButton).getVisibility());
        shown.findViewById(R.id.cancelButton).performClick();

        // the same broadcast with code 17 (panel busy)
        Intent busy = new Intent(error).putExtra(CommandReceiver.extra_error_code, "17")
                .putExtra(CommandReceiver.extra_num, 3);
        // This broadcast also has the response action, so replies() counts it as the second reply.
        details.sendBroadcast(busy);
        assertTrue(StandIn.await(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing()));
        Dialog resend = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, resend.findViewById(R.id.confirmButton).getVisibility());
        resend.findViewById(R.id.confirmButton).performClick();
        // The resend's reply is therefore the third one, this time without the error flag, for
        // output 3.
        Intent again = awaitReply(3);
        assertFalse(again.getBooleanExtra(CommandReceiver.extra_error, true));
        assertEquals(3, again.getIntExtra(CommandReceiver.extra_num, 0));
        assertTrue(StandIn.await(() -> toast() != null && toast().contains("Siren switched on")));
    }

    /** Alarm timers: a second test of a pending button is refused; with no press in 60 s the press timeout is shown. */
    @Test
    public void alarmTimers() throws Exception {
        PanelDetailsActivity details = details(true, 5);
        ListView rows = alarmRows(details);
        click(rows, 0);
        // The first test is confirmed; while it is pending the second tap and confirm are refused.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        click(rows, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(details, R.string.alarm_not_possible));
        assertTrue(StandIn.await(() -> shows(details, R.string.alarm_started)));
        // Runs the looper clock past the 60 second limit for a press, so the timeout message is
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(alarmMessage(R.string.alarm_fail_press));
    }

    // ---- the older whole screens, by explicit intent with the extra they read

    private <A extends Activity> A open(Class<A> screen) {
        // The main screen is stopped first, as when the user leaves it; the older screens read the
        // connection from ConnectivityService.extra_index.
        mainScreen.pause().stop();
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("ConnectivityService.extra_index", 0))
                .setup().get();
    }

    /** StateActivity shows the group and opens ZoneActivity, where a zone is switched off from its menu. */
    @Test
    public void olderStateAndZoneScreens() throws Exception {
        // The sheet is opened first so the store holds the house group the older screens show.
        sheet(true);
        com.braranix.android.mobile_keyboard.activity.StateActivity state =
                open(com.braranix.android.mobile_keyboard.activity.StateActivity.class);
        assertTrue(StandIn.await(() -> state.findViewById(R.id.showZone).getVisibility() == View.VISIBLE));
        assertEquals("House", ((TextView) state.findViewById(R.id.objectName)).getText().toString());
        // showZone starts ZoneActivity; its recorded intent is used to build that screen.
        state.findViewById(R.id.showZone).performClick();
        Intent zonesIntent = shadowOf(state).getNextStartedActivity();
        Activity zones = Robolectric.buildActivity(com.braranix.android.mobile_keyboard.activity.ZoneActivity.class,
                zonesIntent).setup().get();
        ListView rows = zones.findViewById(R.id.listview);
        assertTrue(StandIn.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4));
        // Row 2 is zone 3, so the off command is sent with extra_num 3.
        click(rows, 2);
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(app.getString(R.string.zone_off_command), menu.getMenu().getItem(0).getTitle().toString());
        // The menu's listener is called directly with the first item, as a tap on it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        Intent reply = awaitReply(1);
        assertEquals(57, reply.getIntExtra(CommandReceiver.extra_command_id, 0));
        assertEquals(3, reply.getIntExtra(CommandReceiver.extra_num, 0));
    }

    /** CommandControlActivityCustom: SOS needs a 2 s hold; unanswered for 20 s it ends in the SOS "not sent" dialog. */
    @Test
    public void olderCommandScreenPanicTimeout() throws Exception {
        sheet(true);
        Activity commands = open(com.braranix.android.mobile_keyboard.activity.CommandControlActivityCustom.class);
        assertTrue(StandIn.await(() -> commands.findViewById(54 + 10000) != null)); // the row of command 54
        // The button inside the row is found by its BUTTON tag.
        View sos = commands.findViewById(54 + 10000).findViewWithTag("BUTTON");
        // Only a down event is sent, so the button is held without being released.
        sos.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holding the queue keeps the server's reply out while the clock runs: after 2 s the panic
        // is sent, and with 20 s more and no reply handled the timeout ends in the "not sent"
        // dialog.
        inOrder(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(hasText(commands.getWindow().getDecorView(), app.getString(R.string.panic_sent)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        });
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.label_sos), ((TextView) result.findViewById(R.id.title)).getText().toString());
        assertTrue(hasText(result.getWindow().getDecorView(), app.getString(R.string.panic_not_sent)));
        // The command reply still arrives and is broadcast after the timeout.
        assertEquals(54, awaitReply(1).getIntExtra(CommandReceiver.extra_command_id, 0));
    }

    /** ExitActivity lists the outputs and switches the tapped one off. */
    @Test
    public void olderOutputsScreen() throws Exception {
        sheet(true);
        Activity outputs = open(com.braranix.android.mobile_keyboard.activity.ExitActivity.class);
        ListView rows = outputs.findViewById(R.id.listview);
        // ExitActivity lists three outputs here.
        assertTrue(StandIn.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3));
        // Porch light is on, so the tap sends command 44 for output 2, with no confirmation.
        click(rows, 1); // Porch light, on
        Intent reply = awaitReply(1);
        assertEquals(44, reply.getIntExtra(CommandReceiver.extra_command_id, 0));
        assertEquals(2, reply.getIntExtra(CommandReceiver.extra_num, 0));
    }

    /** SubscribeActivity loads the event types with the user's choice and saves it. */
    @Test
    public void olderSubscribeScreen() throws Exception {
        sheet(false);
        Activity subscribe = open(com.braranix.android.mobile_keyboard.activity.SubscribeActivity.class);
        ListView rows = subscribe.findViewById(R.id.listview);
        assertTrue(StandIn.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 16));
        // Row 1 (Fault) is chosen for office 2002, group 1.
        assertTrue(((unnamed.EventItem) rows.getAdapter().getItem(1)).active); // Fault, chosen for 2002/1
        // each row's radio keeps its own fill: the chosen row's is filled, the one above it is not
        java.util.function.IntFunction<Object> fill = n -> ((android.graphics.drawable.GradientDrawable) ((android.graphics.drawable.LayerDrawable)
                ((android.widget.CheckBox) rows.getChildAt(n).findViewById(R.id.check)).getButtonDrawable()).findDrawableByLayerId(R.id.inner)).getColor();
        // The two rows must not share one drawable, or a fill set on one row would show on the
        // other.
        assertFalse(fill.apply(0).equals(fill.apply(1)));
        subscribe.findViewById(R.id.submitButton).performClick();
        assertTrue(awaitToast(R.string.subscrbe_set_ok));
    }
}

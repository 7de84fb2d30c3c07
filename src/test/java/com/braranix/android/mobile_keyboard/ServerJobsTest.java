/*
 * Walks the app's screens under Robolectric against a StandIn server: engineer registration and
 * leaving, the balance list and the top-up form's checks and fee, camera links with duplicates,
 * deletion and a vanished zone, panel and general help, and client-info messages that arrive by
 * push. Most tests begin with panels, which starts a server, stores one connection in slot 0 of
 * Preferences and opens PanelStateActivity until user 0 is connected. next then follows each
 * started activity intent, checks its class and sets that activity up, and results are read from
 * the latest toast and the latest dialog. StandIn is reset before and after every test.
 */
package com.braranix.android.mobile_keyboard;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.activity.BalanceActivity;
import com.braranix.android.mobile_keyboard.activity.CameraLinksActivity;
import com.braranix.android.mobile_keyboard.activity.CameraLinksEditActivity;
import com.braranix.android.mobile_keyboard.model.CameraLink;
import com.braranix.android.mobile_keyboard.activity.HelpAcitivitySlide;
import com.braranix.android.mobile_keyboard.activity.HelpActivity;
import com.braranix.android.mobile_keyboard.activity.NotificationActivity;
import com.braranix.android.mobile_keyboard.activity.PanelDetailsActivity;
import com.braranix.android.mobile_keyboard.activity.PanelStateActivity;
import com.braranix.android.mobile_keyboard.activity.TopupActivity;
import com.braranix.android.mobile_keyboard.aggregator.GcmIntentService;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PanelItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs around a panel server: engineer, balance and top-up, camera links, help, service messages. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private Application app;

    @Before
    public void fresh() throws Exception {
        // Reset before each test so nothing left by an earlier test carries over.
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void drop() throws Exception {
        StandIn.reset();
    }

    /**
     * The same UserSession singleton the activities use, so a test can read what they stored.
     */
    private UserSession session() {
        return UserSession.getInstance(app);
    }

    /** The main screen, connected as login to a fresh stand-in server. */
    private Activity panels(String login, String password) throws Exception {
        int port = StandIn.start();
        // The server list URL points at the port one above the one StandIn.start returned, on
        // loopback.
        app.getSharedPreferences("mobileKeyboard", Context.MODE_PRIVATE).edit()
                .putString("pref_servers_url", "http://127.0.0.1:" + (port + 1) + "/servers.dat").commit();
        // Fills connection slot 0 with an empty name, the loopback address, the server port and
        // the given login and password; the chained setters all write the same preferences.
        new Preferences(app).setServerName(0, "").setWampServer(0, "127.0.0.1").setWampPort(0, String.valueOf(port))
                .setLogin(0, login).setPassword(0, password, true);
        // The loadServers extra makes the main screen take its connections from the preferences
        // just written.
        Intent intent = new Intent(app, PanelStateActivity.class).putExtra("PanelStateActivity.loadServers", true);
        Activity main = Robolectric.buildActivity(PanelStateActivity.class, intent).setup().get();
        // Waits until connection 0 has a user and is connected, so every caller starts from a
        // logged-in main screen.
        assertTrue(StandIn.await(() -> session().getUser(0) != null && session().isConnected(0)));
        return main;
    }

    private static String toast() {
        // Reads the custom toast_text view instead of the toast's message and gives null when no
        // toast has been shown; since it is the latest toast, a check can pass on one left by an
        // earlier step unless ShadowToast is reset.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private Activity next(Class<? extends Activity> type) throws Exception {
        // Waits until an intent is queued, then takes it; the class check fails the test on any
        // other activity.
        assertTrue(StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Clicks go through performClick, so the view's own listener runs just as it would on a tap.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    @Test
    public void engineerRegistersOnAPanelAndLeavesFromTheStateTab() throws Exception {
        Activity main = panels("engineer", "Engineer1234");
        // The engineer menu only becomes visible once the session knows the login; for "user" the
        // balance test expects it gone.
        assertTrue(StandIn.await(() -> main.findViewById(R.id.menu_eng).getVisibility() == View.VISIBLE));
        click(main, R.id.menu_eng);
        // Idling the main looper lets the confirmation dialog appear before its button is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming with no object number gives the object error toast and sends nothing.
        click(main, R.id.confirmButton);
        assertEquals(app.getString(R.string.eng_obj_error), toast());
        // Once "2002" is typed the same confirm button goes through, and the success toast arrives
        // asynchronously.
        type(main.getWindow().getDecorView(), R.id.edit_object, "2002");
        click(main, R.id.confirmButton);
        assertTrue(StandIn.await(() -> app.getString(R.string.eng_success).equals(toast())));

        // leave: the row's arrow opens the panel, whose state tab offers leaving engineer mode
        click(main, R.id.panel_state_arrow_layout);
        Activity details = next(PanelDetailsActivity.class);
        androidx.viewpager.widget.ViewPager pager = details.findViewById(R.id.view_pager);
        // The state tab is page 2, so the pager must hold more than two pages before it can be
        // selected.
        assertTrue(StandIn.await(() -> pager.getAdapter().getCount() > 2));
        pager.setCurrentItem(2);
        // The leave button exists only after that page has been built, hence the null check before
        // the visibility check.
        assertTrue(StandIn.await(() -> details.findViewById(R.id.actionEngLeaveBtn) != null
                && details.findViewById(R.id.actionEngLeaveBtn).getVisibility() == View.VISIBLE));
        click(details, R.id.actionEngLeaveBtn);
        // Idled again so the confirmation dialog is showing when its confirm button is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(details, R.id.confirmButton);
        assertTrue(StandIn.await(() -> app.getString(R.string.leave_eng_success).equals(toast())));
    }

    @Test
    public void balanceListsTheServersEntriesAndATopUpEndsDeclined() throws Exception {
        Activity main = panels("user", "User1234");
        assertTrue(StandIn.await(() -> main.findViewById(R.id.menu_balance).getVisibility() == View.VISIBLE));
        // A plain user gets balance but not the engineer menu.
        assertEquals(View.GONE, main.findViewById(R.id.menu_eng).getVisibility());
        click(main, R.id.menu_balance);
        Activity balance = next(BalanceActivity.class);
        ListView list = balance.findViewById(R.id.balance_list);
        assertTrue(StandIn.await(() -> list.getAdapter() != null));
        // The server sends two entries; row 1 shows the title in text1 and "amount currency,
        // description" in text2.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Monitoring 2002", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("-3.00 EUR, Monthly monitoring of the office",
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // Tapping row 0 opens the top-up for that entry, whose currency is UAH.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Activity topup = next(TopupActivity.class);
        assertEquals("UAH", ((TextView) topup.findViewById(R.id.currency)).getText().toString());
        pay(topup, "10", "4111 1111 1111 1111", "a@b.cd");
        // 2.5 % fee: 10.00 / 0.975 = 10.2564 -> 1026 cents
        assertEquals("10.26 UAH", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.total_text)).getText().toString());
        assertEquals("0.26 UAH", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.fee_amount)).getText().toString());
        // Confirming sends the payment; the server declines it, and after idling the toast reports
        // that.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.transaction_declined_error), toast());
        // The progress spinner must be hidden again after the decline.
        assertEquals(View.GONE, topup.findViewById(R.id.spinner_layout).getVisibility());
    }

    /** Fills the top-up form (card number, expiry, CVV in the card view's three fields) and presses Pay. */
    static void pay(Activity topup, String amount, String card, String email) {
        type(topup.getWindow().getDecorView(), R.id.amount, amount);
        // Relies on card_view's first three children being the number, expiry and CVV fields in
        // that order; expiry and CVV are fixed.
        ViewGroup cardView = topup.findViewById(R.id.card_view);
        ((TextView) cardView.getChildAt(0)).setText(card);
        ((TextView) cardView.getChildAt(1)).setText("12/99");
        ((TextView) cardView.getChildAt(2)).setText("123");
        type(topup.getWindow().getDecorView(), R.id.receipt_email, email);
        topup.findViewById(R.id.payButton).performClick();
    }

    @Test
    public void topUpChecksDescriptionAmountCardAndEmailInTurnAndAddsTheFee() throws Exception {
        // The later checks show iconUrl as the currency (EUR) and scale as the fee percent (1.5);
        // the empty label makes the description too short.
        PanelItem item = new PanelItem();
        item.title = "Monitoring";
        item.iconUrl = "EUR";
        item.label = "";
        item.scale = 1.5f;
        Intent intent = new Intent(app, TopupActivity.class).putExtra("ConnectivityService.extra_index", 0)
                .putExtra("ConnectivityService.extra_balance", item);
        Activity topup = Robolectric.buildActivity(TopupActivity.class, intent).setup().get();
        // With every other field valid, the empty description is the first thing rejected.
        pay(topup, "10", "4111111111111111", "a@b.cd");
        assertEquals(app.getString(R.string.description_too_short_error), toast());

        // the description is edited in its own dialog
        click(topup, R.id.edit_text);
        // 1024 copies of 'x' are rejected as too long.
        type(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.edited_text, new String(new char[1024]).replace('\0', 'x'));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        pay(topup, "10", "4111111111111111", "a@b.cd");
        assertEquals(app.getString(R.string.description_too_long_error), toast());
        click(topup, R.id.edit_text);
        type(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.edited_text, "Office");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        // Confirming the dialog copies its text into the form's description field.
        assertEquals("Office", ((TextView) topup.findViewById(R.id.payment_description)).getText().toString());

        // Empty, non-numeric, zero and negative amounts each give the same error; the amount is
        // the assertion message so a failure names the case.
        for (String amount : new String[]{"", "ten", "0", "-5"}) {
            // Cleared each round so a toast left by the previous round cannot satisfy the check.
            ShadowToast.reset();
            pay(topup, amount, "4111111111111111", "a@b.cd");
            assertEquals(amount, app.getString(R.string.invalid_amount_error), toast());
        }
        // Differs from the accepted number only in its last digit; this error text is a literal,
        // not a string resource.
        pay(topup, "10", "4111111111111112", "a@b.cd");
        assertEquals("Invalid card number", toast());
        // Empty, missing a top-level dot, and containing a space are each rejected as invalid
        // email.
        for (String email : new String[]{"", "a@b", "a b@c.de"}) {
            ShadowToast.reset();
            pay(topup, "10", "4111111111111111", email);
            assertEquals(email, app.getString(R.string.invalid_email_error), toast());
        }
        // Cleared so the latest dialog must be the confirmation opened by this pay.
        ShadowDialog.reset();
        // 1.5 % fee: 0.29 / 0.985 = 0.2944 -> 30 cents, fee 0.01
        pay(topup, "0.29", "4111111111111111", "a@b.cd");
        // The total prints as "0.3", without a trailing zero.
        assertEquals("0.3 EUR", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.total_text)).getText().toString());
        assertEquals("0.01 EUR", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.fee_amount)).getText().toString());
        // The confirmation text ends with the edited description.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.main_text)).getText().toString().endsWith(" Office"));
        // cancelling the confirmation pays nothing
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        // Cancelling leaves the spinner hidden, showing nothing was sent.
        assertEquals(View.GONE, topup.findViewById(R.id.spinner_layout).getVisibility());
    }

    @Test
    public void cameraLinksToAnObjectAGroupAndAZoneRefuseDuplicatesAndDeleteAfterConfirmation() throws Exception {
        Activity main = panels("user", "User1234");
        // Links are made for the camera named "Gate".
        CameraLinksActivity.start(main, "Gate");
        Activity links = next(CameraLinksActivity.class);
        Activity[] edits = new Activity[4];
        // Position 0 is object, 1 group, 2 zone; the second object link repeats the first to test
        // duplicate refusal.
        int[] kinds = {0, 0, 1, 2};  // object, the same object again, a group, a zone
        for (int type = 0; type < 4; type++) {
            click(links, R.id.add_button);
            Activity edit = edits[type] = next(CameraLinksEditActivity.class);
            android.widget.Spinner kind = edit.findViewById(R.id.link);
            kind.setSelection(kinds[type]);
            // Positions 0 and 1 pass at once; only the zone choice waits for its zone field to
            // become visible.
            assertTrue(StandIn.await(() -> kind.getSelectedItemPosition() < 2
                    || edit.findViewById(kind.getSelectedItemPosition() == 1 ? R.id.group : R.id.zone).getVisibility() == View.VISIBLE));
            click(edit, R.id.save);
        }
        // A saved link finishes its edit screen; the refused duplicate keeps its screen open.
        assertTrue(edits[0].isFinishing() && edits[2].isFinishing() && edits[3].isFinishing());
        assertFalse(edits[1].isFinishing());
        java.util.List<CameraLink> stored = session().getPreferences().getCameraLinks();
        // Three links are stored in the order saved, their details filled from the server's data
        // for object 1001.
        assertEquals(3, stored.size());
        assertEquals(CameraLink.LinkType.OBJECT, stored.get(0).type);
        assertEquals("1001", stored.get(0).objectId);
        assertEquals(CameraLink.LinkType.GROUP, stored.get(1).type);
        assertEquals(1, stored.get(1).element);
        assertEquals("House", stored.get(1).groupName);
        assertEquals(CameraLink.LinkType.ZONE, stored.get(2).type);
        assertEquals(1, stored.get(2).group);
        assertEquals("Front door", stored.get(2).zoneName);

        // A new list screen is built directly with the name extra, so it reads the stored links
        // afresh.
        links = Robolectric.buildActivity(CameraLinksActivity.class, new Intent().putExtra("***CameraLinks.extra_name", "Gate")).setup().get();
        ListView list = links.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.link_delete).performClick();
        // Cancelling the delete confirmation keeps all three links.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertEquals(3, session().getPreferences().getCameraLinks().size());
        list.getAdapter().getView(0, null, list).findViewById(R.id.link_delete).performClick();
        // Confirming removes row 0, the object link, which leaves the group link first.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(CameraLink.LinkType.GROUP, session().getPreferences().getCameraLinks().get(0).type);

        // a zone link whose zone the panel no longer has is shown, and saved, as a link to its group
        session().addLink(new CameraLink(0, "Gate", CameraLink.LinkType.ZONE, "1001", 2, 9, "Gone", "Garage"));
        // Index 2 is the link just added, third after one of three was deleted.
        CameraLinksEditActivity.launch(main, "Gate", false, 2);
        Activity gone = next(CameraLinksEditActivity.class);
        android.widget.Spinner kind = gone.findViewById(R.id.link);
        // The spinner settles on position 1, group, because the zone is unknown to the panel.
        assertTrue(StandIn.await(() -> kind.getSelectedItemPosition() == 1));
        click(gone, R.id.save);
        assertEquals(View.GONE, gone.findViewById(R.id.zone).getVisibility());
        assertEquals(CameraLink.LinkType.GROUP, session().getPreferences().getCameraLinks().get(2).type);
        // Saving turns it into a group link with group -1 and hides the zone field.
        assertEquals(-1, session().getPreferences().getCameraLinks().get(2).group);
    }

    @Test
    public void cameraLinkScreenOpensWhenNoConnectionIsLeft() throws Exception {
        Activity main = Robolectric.buildActivity(PanelStateActivity.class).setup().get();
        // An empty page list leaves no connection for the edit screen to offer.
        session().panelPagerAdapter.setPages(new java.util.ArrayList<>());   // as after the only connection is deleted
        CameraLinksEditActivity.launch(main, "Gate", true, -1);
        Activity edit = next(CameraLinksEditActivity.class);
        // The screen still opens, with zero entries in its connection spinner.
        assertEquals(0, ((android.widget.Spinner) edit.findViewById(R.id.connectionSpinner)).getCount());
    }

    @Test
    public void panelHelpComesFromTheServerOrIsNotAvailableAndTheGeneralHelpOpensByIntent() throws Exception {
        Activity main = panels("user", "User1234");
        // Help for connection 0 comes from the server and is stored as a file; the test waits
        // until that file exists.
        assertTrue(StandIn.await(() -> Utils.hasHelpFile(0, app)));
        click(main, R.id.server_title);
        Activity help = next(HelpActivity.class);
        assertTrue(((TextView) help.findViewById(R.id.help_text)).getText().toString().contains("Tap an object to see its groups"));

        // Once the file is deleted, tapping the server image shows the not-available toast and
        // starts no activity.
        Utils.deleteHelpFiles(0, app);
        click(main, R.id.image_server);
        assertEquals(app.getString(R.string.help_not_available), toast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The general help screen has its own text and needs no connection.
        Activity general = Robolectric.buildActivity(HelpAcitivitySlide.class).setup().get();
        assertTrue(((TextView) general.findViewById(R.id.help_text)).getText().toString().contains("Add a server with its address"));
    }

    @Test
    public void clientInfoPushesAreStoredListedNewestFirstReadAndTheirLinkOpens() {
        // Without this preference the pushes would not be handled.
        new Preferences(app).setBoolean("pref_notification_enable", true);
        push("Maintenance tonight");
        push("New version at http://127.0.0.1:1/x now");
        Activity messages = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.notification_list);
        // Two pushes, two rows; row 0 is the newest.
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        // The link is cut out of the text, leaving two spaces where it stood.
        assertEquals("New version at  now", ((TextView) newest.findViewById(R.id.message)).getText().toString());
        // Unread rows are shown in bold italic.
        assertEquals(Typeface.BOLD_ITALIC, ((TextView) newest.findViewById(R.id.message)).getTypeface().getStyle());
        // Tapping a row with a link starts ACTION_VIEW on that link.
        list.performItemClick(newest, 0, 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:1/x", view.getDataString());
        // A row without a link starts nothing.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // shown once, they are read
        messages = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        list = messages.findViewById(R.id.notification_list);
        TextView oldest = list.getAdapter().getView(1, null, list).findViewById(R.id.message);
        assertEquals("Maintenance tonight", oldest.getText().toString());
        // A null typeface also counts as not italic.
        assertFalse(oldest.getTypeface() != null && oldest.getTypeface().isItalic());
    }

    private void push(String text) {
        // Each message becomes a single Client-Info entry with zone -1, sent the same way as a
        // real push.
        String json = "{\"evn\":[{\"pnl\":\"Client-Info\",\"gr\":0,\"zn\":-1,\"mEvt\":\"Info\",\"msg\":\"" + text
                + "\",\"dt\":\"2026-01-01 10:00:00\",\"tEvt\":1}]}";
        Intent intent = new Intent(app, GcmIntentService.class)
                .putExtra("message", Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
        // The service handles the message inside this call, before the test opens the list.
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
    }
}

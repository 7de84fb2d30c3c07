/*
 * Runs TopupActivity through a card payment to its success dialog, with
 * Ixrolia.approveForTest(true) set and the UserSession singleton cleared. It fills the amount, the
 * three CardInputLayout fields and the receipt email, presses pay and confirms. After the main
 * looper is idled, the latest dialog must carry the payment_success_title title. The @After step
 * turns approval off, clears the singleton and sets BaseActivity.isActive false, so later tests
 * start unapproved.
 */
package com.ixrolia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.BaseActivity;
import com.braranix.android.mobile_keyboard.activity.TopupActivity;
import com.braranix.android.mobile_keyboard.model.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import unnamed.PanelItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The top-up's approved branch: only this test's own call lets the billing stand-in approve a top-up. */
@RunWith(RobolectricTestRunner.class)
public class TopupApprovedTest {

    @After
    public void unpaidAgain() {
        Ixrolia.approveForTest(false);
        ReflectionHelpers.setStaticField(UserSession.class, "instance", null);
        BaseActivity.isActive = false;
    }

    @Test
    public void anApprovedTopUpShowsTheSuccessDialog() {
        // Cleared before the activity starts, so setup makes a new UserSession instead of reusing
        // one left in the process by another test.
        ReflectionHelpers.setStaticField(UserSession.class, "instance", null);
        Ixrolia.approveForTest(true);
        PanelItem item = new PanelItem();
        item.iconUrl = "UAH";
        item.label = "House";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopupActivity.class)
                .putExtra("ConnectivityService.extra_index", 0).putExtra("ConnectivityService.extra_balance", item);
        Activity topup = Robolectric.buildActivity(TopupActivity.class, intent).setup().get();
        ((TextView) topup.findViewById(R.id.amount)).setText("5");
        // The first three children of the card layout are filled as number, expiry and security
        // code, in that child order.
        CardInputLayout card = topup.findViewById(R.id.card_view);
        ((TextView) card.getChildAt(0)).setText("4111111111111111");
        ((TextView) card.getChildAt(1)).setText("12/99");
        ((TextView) card.getChildAt(2)).setText("123");
        ((TextView) topup.findViewById(R.id.receipt_email)).setText("a@b.cd");
        topup.findViewById(R.id.payButton).performClick();
        // Pay opens a confirmation dialog. Its confirm button goes on with the payment, and the
        // looper idle runs what that posts, so the latest dialog afterwards is the success one.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals(topup.getString(R.string.payment_success_title),
                ((TextView) success.findViewById(R.id.title)).getText().toString());
    }
}

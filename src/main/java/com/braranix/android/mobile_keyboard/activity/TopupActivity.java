/*
 * Collects a top-up payment for the PanelItem passed in: the screen shows a description, amount,
 * card entry and receipt email, checks them, adds a percentage fee taken from balance.scale, and
 * asks for confirmation in a dialog before passing a Card, an Order and this activity to
 * ixrolia.a. A spinner overlay and a 60-second Handler timeout cover the wait, and the two
 * callback overrides at the end cancel that timeout and then show a success dialog, a declined
 * message or a failure message. Every dialog is built by showDialog into the single dialog field,
 * so each caller calls dialog.show() right after it. A header icon also toggles the connection for
 * the passed index through UserSession.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrolia.android.Card;
import com.ixrolia.android.CardInputLayout;
import com.ixrolia.android.Ixrolia;
import com.ixrolia.android.IxroliaWebView;
import com.ixrolia.android.Currency;
import com.ixrolia.android.Order;
import com.ixrolia.android.Receipt;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.regex.Pattern;

import unnamed.PanelItem;

/**
 * Implements Ixrolia.c through the two a(...) overrides at the end of the class.
 */
public class TopupActivity extends BaseActivity implements Ixrolia.c {
    /**
     * Comes from start() as a parcelable extra; onCreate reads its fields without a null check, so
     * the extra must be present.
     */
    private PanelItem balance;
    private TextView currencyView;
    /**
     * Set by the pay button from the card input; while it is null the pay flow stops before the
     * confirm dialog.
     */
    private Card card;
    private IxroliaWebView webView;
    private Ixrolia ixrolia;
    /**
     * Replaced on every showDialog call; the dismiss handlers read this field, so they act on
     * whichever dialog was built last.
     */
    private Dialog dialog;
    private TextView descriptionView;
    private EditText amountField;
    private EditText emailField;
    private RelativeLayout spinnerLayout;
    /**
     * Recreated by each startTimeout; cancelTimeout clears whatever is queued on the current one.
     */
    private Handler timeoutHandler;
    /**
     * amountCents is the entered amount in cents and totalCents that amount raised by the fee;
     * both are set by the pay button and read by the confirm dialog.
     */
    private int amountCents;
    private int totalCents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initLayout(savedInstanceState, R.layout.topup_activity);

        // Falls back to -1 when the extra is missing; the value goes to UserSession unchanged.
        final int index = getIntent().getIntExtra("ConnectivityService.extra_index", -1);
        balance = getIntent().getParcelableExtra("ConnectivityService.extra_balance");

        descriptionView = (TextView) findViewById(R.id.payment_description);
        amountField = (EditText) findViewById(R.id.amount);
        emailField = (EditText) findViewById(R.id.receipt_email);
        currencyView = (TextView) findViewById(R.id.currency);
        // balance.iconUrl is shown as the currency label, and the same string is later passed to
        // Currency.valueOf when the order is built.
        currencyView.setText(balance.iconUrl);
        descriptionView.setText(balance.label);

        webView = (IxroliaWebView) findViewById(R.id.web_view);
        ixrolia = new Ixrolia(balance.index, webView);

        spinnerLayout = (RelativeLayout) findViewById(R.id.spinner_layout);
        View spinnerBG = findViewById(R.id.spinner_bg);
        // Returning true consumes each touch on the spinner background, so touches there go no
        // further while the spinner is visible.
        spinnerBG.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The icon starts in the state isConnected reports; a click cancels the index's timer,
        // starts a short one, then stops or starts the connection depending on isLinked.
        getConnectionIcon().setVisibility(View.VISIBLE);
        UserSession userSession = UserSession.getInstance(this);
        if (userSession.isConnected(index)) {
            showConnectIcon(index);
        } else {
            showDisconnectIcon(index);
        }
        getConnectionIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserSession userSession = UserSession.getInstance(view.getContext());
                userSession.cancelTimer(index);
                userSession.startShortTimer(index);
                if (userSession.isLinked(index)) {
                    userSession.stopConnection(index);
                } else {
                    userSession.startConnection(index);
                }
            }
        });

        // Both flags false selects the description editor, seeded with the current description.
        findViewById(R.id.edit_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(false, false);
                dialog.show();
            }
        });

        // Checks run in order: description length 1 to 1023, a parseable positive amount, a card
        // from the input layout, then a matching email; the first failure shows its message and
        // returns before amountCents or totalCents change.
        findViewById(R.id.payButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (descriptionView.getText().length() < 1) {
                    Utils.showMessageById(TopupActivity.this, R.string.description_too_short_error);
                    return;
                }
                if (descriptionView.getText().length() > 1023) {
                    Utils.showMessageById(TopupActivity.this, R.string.description_too_long_error);
                    return;
                }
                float amount = 0;
                // Empty or non-numeric text throws here and is reported as an invalid amount.
                try {
                    amount = Float.parseFloat(amountField.getText().toString());
                } catch (Exception e) {
                    Utils.showMessageById(TopupActivity.this, R.string.invalid_amount_error);
                    return;
                }
                if (amount <= 0) {
                    Utils.showMessageById(TopupActivity.this, R.string.invalid_amount_error);
                    return;
                }
                CardInputLayout cardInputLayout = (CardInputLayout)findViewById(R.id.card_view);
                // The three-argument callback passes its string to Utils.showMessage; the
                // two-argument one does nothing.
                card = cardInputLayout.a(new CardInputLayout.a() {
                    @Override
                    public void a(CardInputLayout cardInputLayout, EditText editText) {  }
                    @Override
                    public void a(CardInputLayout cardInputLayout, EditText editText, String s) {
                        Utils.showMessage(TopupActivity.this, s);
                    }
                });

                if (card == null) {
                    return;
                }
                if (!isValidEmail(emailField.getText().toString())) {
                    Utils.showMessageById(TopupActivity.this, R.string.invalid_email_error);
                    return;
                }

                // Worked example: amount 10.00 and balance.scale 5 give amountCents 1000,
                // multiplier 0.95, exactTotal about 1052.63 and totalCents 1053, so the fee is
                // 0.53. The int cast drops digits past the cent, and Math.ceil keeps the total at
                // or above the exact value.
                amountCents = (int)(amount * 100);
                float multiplier = (100.0f - balance.scale) / 100.0f;
                float exactTotal = (float)amountCents / multiplier;
                totalCents = (int)Math.ceil(exactTotal);
                showDialog(true, false);
                dialog.show();
            }
        });
    }

    /**
     * Compiles the pattern on each call; matches() needs the whole string to fit: letters, digits
     * or ._%+- before a single @, then letters, digits, dots or hyphens, then a dot and 2 to 64
     * letters. An empty string fails.
     */
    public boolean isValidEmail(String email) {
        return Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}").matcher(email).matches();
    }

    /**
     * The extra keys must match those onCreate reads, and balance must be non-null because
     * onCreate dereferences it.
     */
    public static void start(Context context, PanelItem balance, int index) {
        Intent starter = new Intent(context, TopupActivity.class);
        starter.putExtra("ConnectivityService.extra_index", index);
        starter.putExtra("ConnectivityService.extra_balance", balance);
        context.startActivity(starter);
    }

    /**
     * isConfirm takes precedence over isPaymentSuccess, and both false gives the description
     * editor; the fresh Dialog is configured but not shown.
     */
    private void showDialog(Boolean isConfirm, Boolean isPaymentSuccess) {
        dialog = new Dialog(this);
        // requestFeature has to run before setContentView below, or the window rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        View view;
        if (isConfirm) {
            view = createConfirmPaymentView();
        } else if (isPaymentSuccess) {
            view = createPaymentSuccessView();
        } else {
            view = createEditTextView();
        }
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.getWindow().setGravity(Gravity.CENTER);

        // Dims the activity behind to 0.7, and the transparent window background leaves only the
        // inflated layout's own background visible.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(d);
    }

    private View createConfirmPaymentView() {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.confirm_payment_dialog, null);

        ((TextView) layout.findViewById(R.id.title)).setText(R.string.confirm_payment_title);

        Button confirmButton = (Button) layout.findViewById(R.id.confirmButton);
        Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
        TextView mainText = (TextView)layout.findViewById(R.id.main_text);
        TextView totalText = (TextView)layout.findViewById(R.id.total_text);
        TextView feeText = (TextView)layout.findViewById(R.id.fee_amount);
        // Cents go back to units with the currency appended, e.g. totalCents 1053 and amountCents
        // 1000 show 10.53 and a fee of 0.53.
        totalText.setText(Float.toString(totalCents / 100f) + " " + balance.iconUrl);
        feeText.setText(Float.toString((totalCents - amountCents) / 100f) + " " + balance.iconUrl);
        mainText.setText(getResources().getString(R.string.confirm_payment_prefix) + " " + descriptionView.getText());

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order is charged totalCents, fee included; the id is vb_ plus the current
                // epoch milliseconds, and description and email are read at click time rather than
                // when the dialog was built.
                Order order = new Order(totalCents, Currency.valueOf(balance.iconUrl), "vb_" + System.currentTimeMillis(),
                                        descriptionView.getText().toString(), emailField.getText().toString());
                // Dismisses, shows the spinner and starts the timeout before calling ixrolia.a;
                // both callback overrides at the end cancel that timeout.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                startTimeout();
                ixrolia.a(card, order, TopupActivity.this);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return layout;
    }

    /**
     * Shown after an approved receipt; its single button only dismisses it.
     */
    private View createPaymentSuccessView() {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.payment_success_dialog, null);

        ((TextView) layout.findViewById(R.id.title)).setText(R.string.payment_success_title);

        Button confirmButton = (Button) layout.findViewById(R.id.confirmButton);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return layout;
    }

    /**
     * The editor starts with the current description; confirm copies its text back to
     * descriptionView, cancel leaves that view unchanged.
     */
    private View createEditTextView() {

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.edit_text_dialog, null);

        TextView titleView = (TextView)layout.findViewById(R.id.title);
        final EditText editText = (EditText)layout.findViewById(R.id.edited_text);

        titleView.setText(R.string.edit_title);

        Button confirmButton = (Button) layout.findViewById(R.id.confirmButton);
        Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);

        editText.setText(descriptionView.getText());

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionView.setText(editText.getText());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return layout;
    }

    /**
     * Schedules a check 60000 ms later; the spinner is only hidden by cancelTimeout or this
     * runnable, so if it is still visible then it is hidden and the failure message shown.
     */
    private void startTimeout() {
        spinnerLayout.setVisibility(View.VISIBLE);
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (spinnerLayout.getVisibility() == View.VISIBLE) {
                    spinnerLayout.setVisibility(View.GONE);
                    Utils.showMessageById(TopupActivity.this, R.string.transaction_failed_error);
                }
            }
        }, 60000);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on this handler, so the
     * timeout message cannot follow a result; the spinner is hidden even when no handler exists
     * yet.
     */
    private void cancelTimeout() {
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            spinnerLayout.setVisibility(View.GONE);

    }

    /**
     * Clears the timeout first; when receipt.f equals Receipt.Status.approved the success dialog
     * is built and shown, and any other value is reported as declined.
     */
    @Override
    public void a(Receipt receipt) {
        cancelTimeout();
        if (receipt.f == Receipt.Status.approved) {
            showDialog(false, true);
            dialog.show();
        } else {
            Utils.showMessageById(this, R.string.transaction_declined_error);
        }
    }

    /**
     * Clears the timeout and shows the same failure message the timeout itself uses.
     */
    @Override
    public void a(Ixrolia.Exception e) {
        cancelTimeout();
        Utils.showMessageById(this, R.string.transaction_failed_error);
    }
}

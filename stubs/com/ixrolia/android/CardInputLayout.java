// Stand-in for the card-payment SDK's com.ixrolia.android.CardInputLayout: a view with fields for
// the card number, the expiry (MM/YY) and the CVV, which a(...) checks and turns into a Card. The
// fields' ids (card_number, card_expiry, card_cvv) are in the app's res/values/ids.xml.
package com.ixrolia.android;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.braranix.android.mobile_keyboard.R;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardInputLayout extends LinearLayout {
    /** Told of each checked field: the first method when it is valid, the second with its error. */
    public interface a {
        void a(CardInputLayout layout, EditText field);

        void a(CardInputLayout layout, EditText field, String error);
    }

    private static final Pattern EXPIRY = Pattern.compile("(\\d{2})/(\\d{2})");

    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvvField;

    public CardInputLayout(Context context) {
        this(context, null);
    }

    public CardInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        numberField = addField(context, R.id.card_number, "Card number", InputType.TYPE_CLASS_NUMBER, 23);
        expiryField = addField(context, R.id.card_expiry, "MM/YY", InputType.TYPE_CLASS_DATETIME, 5);
        cvvField = addField(context, R.id.card_cvv, "CVV",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4);
    }

    private EditText addField(Context context, int id, String hint, int inputType, int maxLength) {
        EditText field = new EditText(context);
        field.setId(id);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Checks the fields in order and stops at the first invalid one, which is reported to handler;
     * returns null then, else the card. The number (spaces allowed) must have 12 to 19 digits and
     * pass the Luhn check, the expiry must be a month not yet past, and the CVV 3 or 4 digits.
     */
    public Card a(a handler) {
        String number = numberField.getText().toString().replace(" ", "");
        if (!number.matches("\\d{12,19}") || !passesLuhn(number)) {
            handler.a(this, numberField, "Invalid card number");
            return null;
        }
        handler.a(this, numberField);

        Matcher expiry = EXPIRY.matcher(expiryField.getText().toString().trim());
        int month = expiry.matches() ? Integer.parseInt(expiry.group(1)) : 0;
        int year = expiry.matches() ? 2000 + Integer.parseInt(expiry.group(2)) : 0;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < thisMonth)) {
            handler.a(this, expiryField, "Invalid expiry date");
            return null;
        }
        handler.a(this, expiryField);

        String cvv = cvvField.getText().toString().trim();
        if (!cvv.matches("\\d{3,4}")) {
            handler.a(this, cvvField, "Invalid CVV");
            return null;
        }
        handler.a(this, cvvField);
        return new Card(number, month, year, cvv);
    }

    /** From the last digit leftwards every second digit is doubled (less 9 above 9); the sum must end in 0. */
    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}

// Stand-in for the card-payment SDK's com.ixrolia.android.Card: a card as CardInputLayout read and
// checked it.
package com.ixrolia.android;

public class Card {
    final String number;
    final int expiryMonth;
    final int expiryYear;
    final String cvv;

    Card(String number, int expiryMonth, int expiryYear, String cvv) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
    }
}

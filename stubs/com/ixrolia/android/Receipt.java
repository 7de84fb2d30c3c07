// Stand-in for the card-payment SDK's com.ixrolia.android.Receipt: the outcome of a payment.
package com.ixrolia.android;

public class Receipt {
    public enum Status {
        approved,
        declined
    }

    public final Status f;

    Receipt(Status f) {
        this.f = f;
    }
}

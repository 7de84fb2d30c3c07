// Stand-in for the card-payment SDK's com.ixrolia.android.Order: what is to be paid.
package com.ixrolia.android;

public class Order {
    final int amount;
    final Currency currency;
    final String id;
    final String description;
    final String email;

    /** amount is in the currency's minor units (cents). */
    public Order(int amount, Currency currency, String id, String description, String email) {
        this.amount = amount;
        this.currency = currency;
        this.id = id;
        this.description = description;
        this.email = email;
    }
}

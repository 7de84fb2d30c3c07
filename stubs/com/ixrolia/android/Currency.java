// Stand-in for the card-payment SDK's com.ixrolia.android.Currency: the currencies an order can be in,
// named by their ISO 4217 codes.
package com.ixrolia.android;

public enum Currency {
    UAH,
    RUB,
    USD,
    EUR,
    GBP
}

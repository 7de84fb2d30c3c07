// Stand-in for the card-payment SDK's com.ixrolia.android.Ixrolia, which is not served. It is a
// billing stand-in that answers unpaid: nothing is sent anywhere and every payment comes back
// declined, unless a test's own call to approveForTest(true) has set it to approve.
package com.ixrolia.android;

import android.os.Handler;
import android.os.Looper;

public class Ixrolia {
    /** Told of a payment's outcome: a receipt, or a failure to process it. */
    public interface c {
        void a(Receipt receipt);

        void a(Exception e);
    }

    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    private static boolean approved = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** For tests only: true makes later payments approved, false declined again. */
    static void approveForTest(boolean approve) {
        approved = approve;
    }

    /** No merchant is contacted and no page is shown, so neither argument is used. */
    public Ixrolia(int merchantId, IxroliaWebView webView) {
    }

    /** Pays the order with the card; the receipt arrives later on the main thread. */
    public void a(Card card, Order order, final c callback) {
        final Receipt receipt = new Receipt(approved ? Receipt.Status.approved : Receipt.Status.declined);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.a(receipt);
            }
        });
    }
}

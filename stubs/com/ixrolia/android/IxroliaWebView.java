// Stand-in for the card-payment SDK's com.ixrolia.android.IxroliaWebView, the view where the SDK
// would show the bank's confirmation pages. The stand-in shows none, so it is an empty view that a
// layout can hold.
package com.ixrolia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IxroliaWebView extends View {
    public IxroliaWebView(Context context) {
        super(context);
    }

    public IxroliaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.braranix.android.mobile_keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The button at the top left of a screen. Screens give it a click listener (back, or the side
 * menu on navigation screens); its image comes from the layout.
 */
public class BackButtonView extends ImageView {

    public BackButtonView(Context context) {
        this(context, null);
    }

    public BackButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable from the start, so it takes touches and shows its pressed state even before a
        // screen sets its listener.
        setClickable(true);
    }
}

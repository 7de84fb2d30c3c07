package com.braranix.android.mobile_keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box drawn with the theme's round check mark (the radio button style).
 */
public class CircleCheckbox extends CheckBox {

    public CircleCheckbox(Context context) {
        this(context, null);
    }

    public CircleCheckbox(Context context, AttributeSet attrs) {
        // The theme's radio button style is the default; attributes in the layout still override
        // it.
        super(context, attrs, android.R.attr.radioButtonStyle);
    }
}

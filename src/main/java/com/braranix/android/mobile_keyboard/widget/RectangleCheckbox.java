package com.braranix.android.mobile_keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box drawn with the theme's square check mark.
 */
public class RectangleCheckbox extends CheckBox {

    /**
     * The default check box style is kept, so the theme draws the square mark.
     */
    public RectangleCheckbox(Context context) {
        super(context);
    }

    public RectangleCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Adds a check mark after the normal CheckedTextView setup, but only when the layout or style gave
 * none.
 */
package com.braranix.android.mobile_keyboard.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A CheckedTextView that shows the theme's round check mark unless the layout gives another.
 */
public class CircleCheckedTextView extends CheckedTextView {

    public CircleCheckedTextView(Context context) {
        this(context, null);
    }

    public CircleCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getCheckMarkDrawable() == null) {
            // Reads the theme's single-choice list indicator; the TypedArray is recycled once its
            // drawable has been taken.
            TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listChoiceIndicatorSingle});
            setCheckMarkDrawable(a.getDrawable(0));
            a.recycle();
        }
    }
}

package com.braranix.android.mobile_keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unnamed.ActionButton;

/**
 * A column of round check boxes of which one is checked. The item whose isEnabled() is true starts
 * checked; a click checks that box, unchecks the others and runs the item's click listener.
 */
public class GroupCircleCheckboxes extends LinearLayout {
    /** Text size in pixels for the boxes, 0 for the default. */
    private float textSize;

    public GroupCircleCheckboxes(Context context) {
        super(context);
    }

    public GroupCircleCheckboxes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the text size, in pixels, of the boxes built from now on. */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setCheckboxes(ArrayList<ActionButton> items) {
        removeAllViews();
        setOrientation(VERTICAL);
        for (final ActionButton item : items) {
            CircleCheckbox box = new CircleCheckbox(getContext());
            box.setText(item.getLabel());
            // Pixels, not scaled sp; 0 or less keeps the style's size.
            if (textSize > 0) box.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Every enabled item starts checked; nothing here unchecks the others until the first
            // click.
            box.setChecked(item.isEnabled());
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A check box toggles itself before this runs, so a click on the checked box
                    // would clear it; this loop checks it again. The cast needs every child to be
                    // a CircleCheckbox.
                    for (int i = 0; i < getChildCount(); i++) {
                        ((CircleCheckbox) getChildAt(i)).setChecked(getChildAt(i) == v);
                    }
                    item.getClickListener().onClick(v);
                }
            });
            addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}

/*
 * setButtons rebuilds the row from ActionItem entries; each button calls select and then its
 * item's click listener, and select is the one place the selected state and background are set.
 */
package com.braranix.android.mobile_keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.braranix.android.mobile_keyboard.R;

import java.util.ArrayList;

import unnamed.ActionItem;

/**
 * A row of buttons of which one is selected. The item whose isEnabled() is true starts selected; a
 * click selects that button, deselects the others and runs the item's click listener.
 */
public class GroupButtons extends LinearLayout {

    public GroupButtons(Context context) {
        super(context);
    }

    public GroupButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtons(ArrayList<ActionItem> items) {
        // Each call drops the old buttons, so the row can be rebuilt with a new list.
        removeAllViews();
        setOrientation(HORIZONTAL);
        for (final ActionItem item : items) {
            Button button = new Button(getContext());
            button.setText(item.getLabel());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(v);
                    item.getClickListener().onClick(v);
                }
            });
            // Width 0 with weight 1 splits the row evenly among the buttons.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
            // Runs after addView so select finds this button among the children; if several items
            // are enabled the last one stays selected, and if none is, no button starts selected.
            if (item.isEnabled()) select(button);
        }
    }

    private void select(View selected) {
        for (int i = 0; i < getChildCount(); i++) {
            View button = getChildAt(i);
            button.setSelected(button == selected);
            button.setBackgroundResource(button == selected
                    ? R.drawable.generic_blue_button_bg : R.drawable.generic_grey_button_bg);
        }
    }
}

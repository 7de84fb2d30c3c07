/*
 * Inflates the menu rows into itself and sends every row click through one onClick, which maps the
 * row's view id to a SideMenuListener callback; nothing is called until a listener is set.
 */
package com.braranix.android.mobile_keyboard.view.side_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.braranix.android.mobile_keyboard.R;

import unnamed.SideMenuListener;

/**
 * The side menu of the navigation screens. Its rows come from R.layout.side_menu_view; a click on a
 * row calls the matching SideMenuListener callback. The engineer (R.id.menu_eng) and balance
 * (R.id.menu_balance) rows start hidden and are shown by the screen for a signed-in user.
 */
public class SideMenuView extends LinearLayout implements View.OnClickListener {
    private SideMenuListener listener;

    public SideMenuView(Context context) {
        this(context, null);
    }

    public SideMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.side_menu_view, this, true);
        // Every id here must exist in R.layout.side_menu_view: for a missing one findViewById
        // returns null and setOnClickListener throws during construction.
        int[] rows = {R.id.side_menu_close, R.id.side_menu_panel_state, R.id.side_menu_notifications,
                R.id.menu_eng, R.id.menu_balance, R.id.side_menu_settings, R.id.side_menu_theme_light,
                R.id.side_menu_theme_dark, R.id.side_menu_exit};
        for (int row : rows) {
            findViewById(row).setOnClickListener(this);
        }
    }

    /**
     * Can be set at any time after construction; until then, and after passing null, row clicks
     * are ignored.
     */
    public void setListener(SideMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View row) {
        if (listener == null) return;
        int id = row.getId();
        if (id == R.id.side_menu_close) {
            listener.onCloseMenuRequested();
        } else if (id == R.id.side_menu_panel_state) {
            // Most callbacks get this view so the listener can act on the menu; the close row
            // passes nothing and the theme rows pass a style.
            listener.onPanelStateClicked(this);
        } else if (id == R.id.side_menu_notifications) {
            listener.onNotificationsClicked(this);
        } else if (id == R.id.menu_eng) {
            listener.onEngineerClicked(this);
        } else if (id == R.id.menu_balance) {
            listener.onBalanceClicked(this);
        } else if (id == R.id.side_menu_settings) {
            listener.onSettingsClicked(this);
        } else if (id == R.id.side_menu_theme_light) {
            // The two theme rows share one callback and differ only in the style resource passed,
            // LightTheme or DarkTheme.
            listener.onThemeSelected(R.style.LightTheme);
        } else if (id == R.id.side_menu_theme_dark) {
            listener.onThemeSelected(R.style.DarkTheme);
        } else if (id == R.id.side_menu_exit) {
            listener.onExitClicked(this);
        }
    }
}

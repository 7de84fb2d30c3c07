package com.braranix.android.mobile_keyboard.view.split_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.braranix.android.mobile_keyboard.R;

/**
 * Holds a screen's content beside its side menu (the view R.id.menu). When the menu is open it is
 * shown and the content is moved right by the menu's width; when closed the menu is hidden and the
 * content fills the view. Fragments added to it are content too and lie over the children before them.
 */
public class SplitView extends FrameLayout {
    private boolean menuOpen;

    public SplitView(Context context) {
        super(context);
    }

    public SplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    public void toggleMenu() {
        setMenuOpen(!menuOpen);
    }

    public void closeMenu() {
        setMenuOpen(false);
    }

    /** Puts the menu back to its starting state, closed. */
    public void resetMenu() {
        setMenuOpen(false);
    }

    public boolean isOpen() {
        return isMenuOpen();
    }

    public void close() {
        closeMenu();
    }

    /** The back button inside the content: like the screen's own back button, it toggles the menu. */
    public void goBack() {
        toggleMenu();
    }

    /**
     * All the public open and close calls end here, so the stored state is applied at once.
     */
    private void setMenuOpen(boolean open) {
        menuOpen = open;
        applyMenuState();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The menu's width is known only after layout.
        applyMenuState();
    }

    private void applyMenuState() {
        // Looked up from the root, so the menu may be a child of this view or sit beside it. If it
        // is not found, only the stored state changes, and it is applied on a later layout.
        View menu = getRootView().findViewById(R.id.menu);
        if (menu == null) return;
        // INVISIBLE rather than GONE keeps the menu measured and laid out, so its width is known
        // when it opens.
        int visibility = menuOpen ? VISIBLE : INVISIBLE;
        if (menu.getVisibility() != visibility) menu.setVisibility(visibility);
        // For example, a menu 240 px wide moves every content child 240 px right; closing returns
        // them to 0.
        float shift = menuOpen ? menu.getWidth() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Translation does not request a layout, so setting it from onLayout does not loop.
            // The menu itself is skipped when it is a child here.
            if (child != menu) child.setTranslationX(shift);
        }
    }
}

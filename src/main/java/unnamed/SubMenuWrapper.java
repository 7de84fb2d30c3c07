package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.annotation.RestrictTo;
import androidx.core.internal.view.SupportSubMenu;

/**
 * Presents a wrapped SupportSubMenu as a SubMenu. Every setter passes the call on to the wrapped menu
 * and returns this wrapper, so calls can be chained on it.
 */
@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
class SubMenuWrapper extends MenuItemWrapper implements SubMenu {
    SubMenuWrapper(Context context, SupportSubMenu menu) {
        super(context, menu);
    }

    // The wrapped object is always the SupportSubMenu given to the constructor.
    public SupportSubMenu getMenu() {
        return (SupportSubMenu) wrappedObject;
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        getMenu().setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        getMenu().setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        getMenu().setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        getMenu().setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        getMenu().setHeaderView(view);
        return this;
    }

    @Override
    public void clearHeader() {
        getMenu().clearHeader();
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        getMenu().setIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        getMenu().setIcon(icon);
        return this;
    }

    @Override
    public MenuItem getItem() {
        // The item is wrapped through the base class, so callers get a wrapper rather than the raw
        // item.
        return getMenuItemWrapper(getMenu().getItem());
    }
}

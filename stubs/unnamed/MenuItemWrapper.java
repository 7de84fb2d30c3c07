// Stand-in for the menu library's package-private base of its menu wrappers, which SubMenuWrapper
// extends: the library's public menu wrapper plus the wrapped menu and the wrapping of its items.
package unnamed;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.core.internal.view.SupportMenu;
import androidx.core.internal.view.SupportMenuItem;

class MenuItemWrapper extends MenuWrapperICS {
    final Object wrappedObject;
    private final Context context;

    MenuItemWrapper(Context context, SupportMenu menu) {
        super(context, menu);
        this.context = context;
        this.wrappedObject = menu;
    }

    /** A support item is returned as a framework MenuItem that passes each call on to it. */
    final MenuItem getMenuItemWrapper(MenuItem item) {
        // Wraps anew each call; the library caches one wrapper per item.
        if (item instanceof SupportMenuItem) {
            return new MenuItemWrapperICS(context, (SupportMenuItem) item);
        }
        return item;
    }
}

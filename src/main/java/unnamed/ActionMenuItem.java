package unnamed;

import android.graphics.drawable.Drawable;

/**
 * One entry of an ActionMenu: the id handed to the listener, the title and an optional icon.
 */
public class ActionMenuItem {
    public int id;
    public String title;
    /**
     * May be null; the item is then shown without an icon.
     */
    public Drawable icon;

    public ActionMenuItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}

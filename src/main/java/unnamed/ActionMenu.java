/*
 * Collects ActionMenuItem entries; show builds a new platform PopupMenu from them on each call and
 * turns a pick into one listener call through dispatchItemSelected, which callers may also call
 * directly.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

/**
 * A popup list of items shown under an anchor view. Picking an item calls the listener with the
 * item's position and id.
 */
public class ActionMenu {

    public interface ActionMenuListener {
        void onMenuItemSelected(ActionMenu menu, int position, int itemId);
    }

    private final Context context;
    private final ArrayList<ActionMenuItem> items = new ArrayList<>();
    /**
     * Only one listener is held; addListener replaces it rather than adding a second.
     */
    private ActionMenuListener listener;

    /**
     * The items are always listed vertically, whatever the orientation given.
     */
    public ActionMenu(Context context, int orientation) {
        this.context = context;
    }

    public void addItem(ActionMenuItem item) {
        items.add(item);
    }

    public void setListener(ActionMenuListener listener) {
        this.listener = listener;
    }

    public void addListener(ActionMenuListener listener) {
        setListener(listener);
    }

    public void show(View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        for (int i = 0; i < items.size(); i++) {
            ActionMenuItem item = items.get(i);
            // The list index is used as the menu order and read back as the position on click, so
            // two items with the same id still report different positions.
            popup.getMenu().add(Menu.NONE, item.id, i, item.title).setIcon(item.icon);
        }
        // setForceShowIcon exists only from API level 29, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= 29) {
            popup.setForceShowIcon(true);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                dispatchItemSelected(ActionMenu.this, menuItem.getOrder(), menuItem.getItemId());
                // Returning true marks the click as handled.
                return true;
            }
        });
        popup.show();
    }

    public void dispatchItemSelected(ActionMenu menu, int position, int itemId) {
        if (listener != null) {
            listener.onMenuItemSelected(menu, position, itemId);
        }
    }
}

/*
 * Holds one grid tile's connection details, label, thumbnail and error state, and gives the tile a
 * persistent slot number. The constructor reads the slot stored in the user's preferences for the
 * tile's tag. If none is stored, it picks the lowest free slot and stores it. It then builds a
 * PanelExpandableAdapter with that slot and the column count.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.LayoutInflater;

import com.braranix.android.mobile_keyboard.model.UserSession;

public class GridTile {
    public String errorText;
    public String label;
    public String password;
    public String login;
    public String address;
    public String port;
    public boolean hasError;
    public Bitmap thumbnail;
    public int spanCount;
    public PanelExpandableAdapter panelAdapter;
    public boolean visible;

    public boolean focused;
    public int slot;
    public GridTile(int tag, LayoutInflater inflater, int column,
                    String label, String address, String port, String login, String password, Bitmap thumbnail) {
        super();

        this.spanCount = column;

        int slot = UserSession.getInstance(inflater.getContext()).getPreferences().getTileSlot(tag);
        if (slot == -1) {
            UserSession session = UserSession.getInstance(inflater.getContext());

            // find the lowest slot not taken by any other tile and store it for this tag
            int testSlot = 0;
            for (;;) {
                boolean tileUsed = false;
                int foreignTag = 0;
                // Tags are scanned from 0 upward, and the scan stops at the first tag with no
                // stored slot, so tags after that gap are not compared. For example, if tags 0 and
                // 1 hold slots 0 and 2 and tag 2 holds none, testSlot 0 is taken and testSlot 1 is
                // free, so 1 is stored.
                for (;;) {
                    int foreignSlot = session.getPreferences().getTileSlot(foreignTag);
                    if (foreignSlot == testSlot) {
                        tileUsed = true;
                        break;
                    }
                    if (foreignSlot == -1) {
                        break;
                    }

                    ++foreignTag;
                }
                if (!tileUsed) {
                    session.getPreferences().setTileSlot(tag, testSlot);
                    slot = testSlot;
                    break;
                }

                ++testSlot;
            }
        }

        this.panelAdapter = new PanelExpandableAdapter(inflater, column, slot, tag);
        this.slot = slot;
        this.label = label;
        this.address = address;
        this.port = port;
        this.login = login;
        this.password = password;
        this.thumbnail = thumbnail;
    }
}

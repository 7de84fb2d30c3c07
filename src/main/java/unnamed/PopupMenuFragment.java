/*
 * Shows a list menu over a full-screen backdrop, with the list's right edge aligned to an anchor
 * view and its top just below that anchor. A tap on the backdrop or on an item removes the
 * inflated view from its container; an item tap runs that item's click listener first. newInstance
 * sets the anchor, offset and items as plain fields.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;

public class PopupMenuFragment extends Fragment {

  private ListView listView;

  private View anchorView;
  /**
   * Subtracted from the anchor's on-screen top when the list's Y position is worked out.
   */
  private float anchorOffset;

  private ArrayList<PopupMenuItem> menuItems;
  private MenuAdapter adapter;

  public static PopupMenuFragment newInstance(View anchorView, float anchorOffset, ArrayList<PopupMenuItem> menuItems) {
    PopupMenuFragment f = new PopupMenuFragment();

    f.anchorView = anchorView;
    f.anchorOffset = anchorOffset;
    f.menuItems = menuItems;

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_popup_menu, container, false);

    // Closing removes the view from the container directly; no fragment transaction is made.
    root.findViewById(R.id.rootPopupFragment).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        container.removeView(root);
      }
    });

    adapter = new MenuAdapter(inflater);
    adapter.setItems(menuItems);

    listView = (ListView) root.findViewById(R.id.custom_menu_list_view);
    listView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item's listener receives the tapped row view, and the menu closes after it returns.
        adapter.getItems().get(position).clickListener.onClick(view);
        container.removeView(root);
      }
    });

    // The width is set before positioning because the X position below is derived from it: the
    // widest row plus 10 pixels.
    listView.getLayoutParams().width = Utils.measureMaxAdapterWidth(getContext(), adapter) + 10;

    // Align the list's right edge with the anchor and place it just below the anchor
    int[] location = new int[2];
    anchorView.getLocationOnScreen(location);
    // Example: an anchor at screen x 900 and 100 wide, with a list 300 wide, puts the list at x
    // 700 so that both right edges are at 1000.
    listView.setX(location[0] + anchorView.getWidth() - listView.getLayoutParams().width);
    // Example: an anchor top of 200, an offset of 50 and an anchor height of 48 give a list y of
    // 198.
    listView.setY(location[1] - anchorOffset + anchorView.getHeight());

    return root;
  }


}

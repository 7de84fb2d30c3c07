/*
 * Feeds a list of PopupMenuItem entries into a list view, filling each custom_menu_item row with
 * the item's title and, unless its icon is -1, its drawable. The list comes from setItems and may
 * be null until then, in which case no rows are reported.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
	private ArrayList<PopupMenuItem> items;
	
	private final LayoutInflater inflater;

	public MenuAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setItems(ArrayList<PopupMenuItem> items) {
		this.items = items;
	}
	
	public ArrayList<PopupMenuItem> getItems() {
		return this.items;
	}
	
	
	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			// Rows are inflated without a parent, so root layout params from custom_menu_item are
			// not applied; recycled rows skip this step.
			convertView = inflater.inflate(R.layout.custom_menu_item, null);
		}
		
		int itemCount = this.getCount();
		if(itemCount > 0)
		{
			PopupMenuItem item = items.get(position);
			
			TextView title = (TextView)convertView.findViewById(R.id.menu_text);
			title.setText(item.title);

			// -1 marks an item with no icon, and the icon view is then left as it is.
			if(item.icon != -1)
			{
				ImageView img = (ImageView)convertView.findViewById(R.id.menu_icon);
				img.setImageDrawable(convertView.getContext().getResources().getDrawable(item.icon));
			}
	
		}
		
		return convertView;
	}

}

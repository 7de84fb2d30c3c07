package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.List;

/**
 * Rows are inflated anew on every call with no recycling; items must not be null because getCount
 * calls size on them.
 */
public class NotificationAdapter extends BaseAdapter {
	private Context context;
	private List<NotificationItem> items;
	
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
	
	/**
	 * Adapter constructor keeping notification items.
	 * 
	 * @param context - App's context
	 * @param items - Items to display
	 */
	public NotificationAdapter(Context context, 
			List<NotificationItem> items) {
		this.context = context;
		this.items = items;
	}
	
	// @see android.widget.Adapter#getCount()
	@Override
	public int getCount() {
		return this.items.size();
	}
	
	/**
	 * Get item at defined position 
	 * @param pos - Position of interest
	 * @return Item at stated position
	 */
	public NotificationItem getItemAt(int pos) {
		return items.get(pos);		
	}
	
	// @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)
		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = inflater.inflate(R.layout.notification_row, parent, false);
		
		TextView tv = (TextView) rowView.findViewById(R.id.message);
		TextView lnk = (TextView) rowView.findViewById(R.id.message_link);
		TextView time = (TextView) rowView.findViewById(R.id.messageDate);

		NotificationItem item = items.get(position);

		String msg = item.message;
		// Each occurrence of "&quo" is replaced with a double quote before the text is shown.
		msg = msg.replace("&quo", "\"");
		tv.setText(msg);

		if (!item.read)
			tv.setTypeface(null, Typeface.BOLD_ITALIC);
		
		time.setText(item.formatDate());
		
		// Only the first URL is used: it is saved as the item label and removed from the shown
		// text, and a link prompt is shown instead.
		List<String> urls = Utils.extractUrls(tv.getText().toString());
		if (!urls.isEmpty()) {
			// Store link
			item.label = urls.get(0);
			
			// Message link is here, set properties
			lnk.setVisibility(View.VISIBLE);
			lnk.setText(inflater.getContext().getString(R.string.click_to_go));
			
			// The URL is stripped from the text after it is set, so any change made to the text by
			// setText is reflected.
			msg = tv.getText().toString().replace(item.label, "");
			tv.setText(msg);
		}
		
		return rowView;
	}
	
	// @see android.widget.Adapter#getItemId(int)
	@Override
	public long getItemId(int position) {
		// Every row returns id 0, so ids cannot tell rows apart.
		return 0;
	}
}

/*
 * Shows a list of OutputEntry rows, each a name beside a CircleCheckbox that is ticked when the
 * entry's state is 1. Rows are inflated once from output_item and then reused. The checkbox is
 * made non-focusable and non-clickable so that taps and focus go to the list row rather than the
 * box. Its left padding is widened by 10 dp when a row is first created.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.widget.CircleCheckbox;

import java.util.List;

public class OutputAdapter extends BaseAdapter {
    private List<OutputEntry> items;

    private final LayoutInflater inflater;

    public OutputAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setItems(List<OutputEntry> items) {
        this.items = items;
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
    	CircleCheckbox box;
    	
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.output_item, null);
            box = (CircleCheckbox) convertView.findViewById(R.id.check);
            int sdk = Build.VERSION.SDK_INT;
            Context ctx = convertView.getContext();
            float scale = ctx.getResources().getDisplayMetrics().density;
            // Below API 17 the 10 dp is added to the existing left padding; from API 17 on it
            // replaces that padding. At density 2.0 the extra padding is 20 px.
            if (sdk < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            	box.setPadding(box.getPaddingLeft() + (int)Math.round(10 * scale), 
            					box.getPaddingTop(), box.getPaddingRight(), box.getPaddingBottom());
            }
            else
            	box.setPadding((int)Math.round(10 * scale), 
				box.getPaddingTop(), box.getPaddingRight(), box.getPaddingBottom());
        }
        else
        	 box = (CircleCheckbox) convertView.findViewById(R.id.check);
        
        TextView text = (TextView)convertView.findViewById(R.id.item_text);
        
        box.setFocusable(false);
        box.setFocusableInTouchMode(false);
        
    	OutputEntry item = items.get(position);
    	
        box.setClickable(false);
        
        // Any state other than 1, including 0 or a negative value, leaves the box unchecked.
        box.setChecked(item.state == 1 ? true : false);
        text.setText(item.name);
        
		return convertView;
    }
}

/*
 * Spinner adapter whose rows come from its own items list rather than ArrayAdapter's storage. add,
 * getItem and getCount all go to that list. Each drop-down row is inflated new with 15dp padding
 * and the item text. Building a row also gives the drop-down's outer container a 1px border in the
 * theme divider colour.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.widget.CircleCheckedTextView;

import java.util.ArrayList;

/**
 * Adapter for spinner
 */
public class CircleSpinnerAdapter extends ArrayAdapter {

    private Context context;
    /**
     * With the two-argument constructor, this list starts empty and is separate from the base
     * class, so items must be added through add or addItem to be counted and shown. With the
     * three-argument constructor it is the caller's list, which is also passed to the superclass.
     */
    private ArrayList<String> items = new ArrayList<String>();

    public void add(Object object) {
        addItem((String) object);
    }

    @Override
    public Object getItem(int pos) {
        return getItemAt(pos);
    }

    public CircleSpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    public CircleSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    public void addItem(String str) {
        items.add(str);
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public String getItemAt(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = buildDropDownView(position, convertView, parent);
        return row;
    }

    /**
     * convertView is never reused, so a new row is inflated on every call. The padding goes
     * through Utils.dipToPixels and therefore scales with screen density.
     */
    public View buildDropDownView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = vi.inflate(R.layout.spinner_drop_down_item, parent, false);

        CircleCheckedTextView tvData = (CircleCheckedTextView) view.findViewById(android.R.id.text1);

        int paddingHorizontal = Utils.dipToPixels(15.0F, getContext());
        int paddingVertical = Utils.dipToPixels(15.0F, getContext());
        view.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        view.setMinimumWidth(8000);

        ((ViewGroup) parent.getParent()).setPadding(1, 1, 1, 1);
        ((ViewGroup) parent.getParent()).setBackgroundColor(UiHelper.getThemeColor(context, R.attr.appDividerColor));

        tvData.setText(items.get(position));
        return view;
    }
}

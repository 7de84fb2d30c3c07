/*
 * Binds StringFlag items to the platform single-choice row, copying text and the selected flag
 * onto its CheckedTextView on each bind; the adapter keeps no selection of its own.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Rows of text, each checked when its item is selected.
 */
public class CheckableListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<StringFlag> items;

    public CheckableListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * No notify here; after changing a flag or the list, the caller must notify so rows are
     * rebound.
     */
    public void setItems(List<StringFlag> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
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
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        StringFlag item = items.get(position);
        text.setText(item.text);
        // Set on every bind, true or false, so a recycled row never keeps the previous item's
        // mark.
        text.setChecked(item.selected);
        return convertView;
    }
}

/*
 * Shows each CameraSource's label in the platform simple_list_item_1 row, reusing recycled rows;
 * item ids are just positions.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per configured camera, showing its label.
 */
public class CameraListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<CameraSource> items;

    public CameraListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setItems(List<CameraSource> items) {
        // Does not notify; call notifyDataSetChanged after replacing the items.
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setItems.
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
            // This platform layout holds one TextView with id android.R.id.text1, which is the
            // view filled below.
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(items.get(position).label);
        return convertView;
    }
}

/*
 * Shows a checklist of EventItem rows, each with a radio-style drawable in the item's type colour
 * and a text label. Toggling writes the active flag straight into the shared items list. The view
 * tag records whether a freshly inflated row has had its one-time padding change.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.BaseActivity;

import java.util.ArrayList;

public class SubscribeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<EventItem> items;

    public void setItems(ArrayList<EventItem> items) {
        this.items = items;
    }

    public ArrayList<EventItem> getItems() {
        return items;
    }

    public SubscribeAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.subscribe_item, null);
            // Tag 0 marks a row whose checkbox padding has not been adjusted yet. The block below
            // sets the tag to 1 so recycled rows skip the change.
            convertView.setTag(0);
        }
        CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
        TextView text = (TextView) convertView.findViewById(R.id.item_text);

        if ((int) convertView.getTag() == 0) {
            convertView.setTag(1);

            boolean maixLollipop = false;
            if (Build.VERSION.SDK_INT < 17) {
                maixLollipop = true;
            }

            Resources r = convertView.getContext().getResources();
            final float scale = r.getDisplayMetrics().density;

            // At density 2.0 the 10dp inset is 20px. Below API 17 it is added to the current left
            // padding; otherwise it replaces it.
            check.setPadding(maixLollipop ? check.getPaddingLeft() + Math.round(10f * scale) : Math.round(10f * scale),
                    check.getPaddingTop(), check.getPaddingRight(), check.getPaddingBottom());
        }

        final EventItem item = items.get(position);

        // The listener is removed before setChecked so that binding a recycled row does not fire
        // the previous listener and overwrite another item's active flag.
        check.setOnCheckedChangeListener(null);
        check.setChecked(item.active);
        check.setTag("");
        int color = EventItem.colorForType(BaseActivity.getAppContext(), item.colorType);
        // The drawable depends on the checked state, so it is rebuilt on every bind and again on
        // each change.
        check.setButtonDrawable(UiHelper.createRadioDrawable(convertView, item.active, color));
        final View rowView = convertView;
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                items.get(position).active = isChecked;
                check.setButtonDrawable(UiHelper.createRadioDrawable(rowView, isChecked, color));
            }
        });

        text.setText(item.text);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label toggles the box, which runs the listener above and so updates
                // the item too.
                check.setChecked(!check.isChecked());
            }
        });

        return convertView;
    }

}

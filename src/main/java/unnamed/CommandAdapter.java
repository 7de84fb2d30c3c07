/*
 * Binds CommandIcon items to R.layout.command_item cells, reusing recycled cells; unlike setItems,
 * the constructor does not notify, and a null list gives an empty grid.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;

import java.util.List;

/**
 * Grid cells of a panel's commands: the command's icon above its name.
 */
public class CommandAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<CommandIcon> items;

    public CommandAdapter(Context context, List<CommandIcon> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Replaces the list (the first one may be fixed-size) and redraws the grid.
     */
    public void setItems(List<CommandIcon> items) {
        // The list is kept by reference, so later changes to it show only after another
        // notifyDataSetChanged.
        this.items = items;
        notifyDataSetChanged();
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
            convertView = inflater.inflate(R.layout.command_item, parent, false);
        }
        CommandIcon command = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.command_icon);
        int iconRes = command.getIconRes();
        // A getIconRes of -1 means the command has no icon; the drawable is cleared so a recycled
        // cell does not keep the icon of the command it showed before.
        if (iconRes != -1) {
            icon.setImageResource(iconRes);
        } else {
            icon.setImageDrawable(null);
        }
        ((TextView) convertView.findViewById(R.id.command_name)).setText(command.name);
        return convertView;
    }
}

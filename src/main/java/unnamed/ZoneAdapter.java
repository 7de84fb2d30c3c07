/*
 * Lists ZoneEntry rows with number, name, state and type icons, and an optional signal value. In
 * alarm mode, setZones keeps only entries whose state is 1 and rows use the alarm layout.
 * Otherwise the caller's list is shown as given. Both flags are set only by the constructor, and
 * the one-argument form leaves them false.
 */
package unnamed;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;

public class ZoneAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<ZoneEntry> zones;
    private boolean alarmMode;
    private boolean showSignal;

    public ZoneAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public ZoneAdapter(LayoutInflater inflater, boolean alarmMode, boolean showSignal) {
        this(inflater);
        this.alarmMode = alarmMode;
        this.showSignal = showSignal;
    }

    /**
     * Alarm mode copies the matching entries into a new list, so later changes to the caller's
     * list appear only after setZones runs again, and null gives an empty list. Otherwise the
     * reference is kept, and null shows no rows.
     */
    public void setZones(ArrayList<ZoneEntry> zones) {
        if (alarmMode) {
            this.zones = new ArrayList<ZoneEntry>(10);
            if (zones != null) {
                for (ZoneEntry zone : zones) {
                    if (zone.state == 1) {
                        this.zones.add(zone);
                    }
                }
            }
        } else {
            this.zones = zones;
        }
    }

    @Override
    public int getCount() {
        return (zones != null) ? zones.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return zones.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            if (alarmMode) {
                convertView = inflater.inflate(R.layout.zone_item_alarm, null);
            } else {
                convertView = inflater.inflate(R.layout.zone_item, null);
            }
        }

        LinearLayout zoneList = (LinearLayout) convertView.findViewById(R.id.zoneLayout);
        // Set again on each bind so a recycled row always has the default selector background.
        zoneList.setBackgroundResource(R.drawable.list_default_item_bkg_selector);

        TextView num = (TextView) convertView.findViewById(R.id.num);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        ImageView type = (ImageView) convertView.findViewById(R.id.type);
        ImageView zoneState = (ImageView) convertView.findViewById(R.id.state);
        TextView zoneSignal = (TextView) convertView.findViewById(R.id.sgn);
        ZoneEntry zoneEntry = zones.get(position);

        num.setText(Integer.toString(zoneEntry.id));
        name.setText(zoneEntry.name);

        if (showSignal) {
            zoneSignal.setVisibility(View.VISIBLE);
            // A negative value shows blank. A value of 0 or more is shown and coloured by
            // Utils.getColorForSignal.
            if (zoneEntry.alarmState >= 0) {
                zoneSignal.setText(Integer.toString(zoneEntry.alarmState));
                zoneSignal.setTextColor(Utils.getColorForSignal(zoneEntry.alarmState));
            } else {
                zoneSignal.setText("");
            }

        } else {
            // The signal view is null-checked only in this branch. When showSignal is set, the
            // layout must contain it.
            if (zoneSignal != null) {
                zoneSignal.setVisibility(View.GONE);
            }
        }


        // If an icon fails to load, the error is logged and the old images stay. On
        // OutOfMemoryError a garbage collection is also requested, and the row is still returned.
        try {
            zoneState.setImageDrawable(StateIcons.getStateIcon(convertView.getContext(), zoneEntry.type));
            type.setImageDrawable(TypeIcons.getTypeIcon(convertView.getContext(), zoneEntry.state));
        } catch (Exception e) {
            Log.e("*** ZoneAdapter", "Could set image " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e("*** ZoneAdapter", "Error during set image: " + e.getMessage());
            System.gc();
        }

        return convertView;
    }
}

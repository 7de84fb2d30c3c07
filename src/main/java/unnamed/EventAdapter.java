/*
 * Binds Event records to list rows in one of two layouts. Panel mode shows date, zone and a
 * panel/group column. Simple mode stacks the date over the time and can prefix the zone with its
 * group. Colours come from the theme and from EventColorLookup, which matches the event type
 * against the session's item list at sessionIndex. A video icon appears only when UserSession
 * reports camera sources linked to the event's panel, group and zone under panelIndex.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.BaseActivity;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.UserSession;

import java.util.ArrayList;
import java.util.List;

public class EventAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<Event> events;
    private final boolean panelMode;
    private final boolean showGroup;
    private int sessionIndex = -1;
    private int panelIndex;

    public EventAdapter(LayoutInflater inflater, boolean panelMode, boolean showGroup, int panelIndex, int sessionIndex) {
        this.inflater = inflater;
        this.panelMode = panelMode;
        this.showGroup = showGroup;
        this.panelIndex = panelIndex;
        this.sessionIndex = sessionIndex;
   }

    /**
     * The first call adopts the caller's list itself. Later calls append into that same list, so
     * the caller's first list grows too.
     */
    public void addEvents(ArrayList<Event> data) {
        if (events == null) {
            this.events = data;
        } else {
            this.events.addAll(data);
        }
    }

    /**
     * Clears in place, so a list passed in earlier through addEvents or setEvents is emptied as
     * well.
     */
    public void clearEvents() {
        if (events != null) {
            events.clear();
        }
    }

    public void setEvents(ArrayList<Event> data) {
        this.events = data;
    }

    public ArrayList<Event> getEvents() {
        return this.events;
    }

    @Override
    public int getCount() {
        return (events != null) ? events.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            if (panelMode)
                convertView = inflater.inflate(R.layout.event_item_panel, null);
            else
                convertView = inflater.inflate(R.layout.event_item_simple, null);
        }

        UserSession session = UserSession.getInstance(convertView.getContext());
        TextView date = (TextView) convertView.findViewById(R.id.date);
        TextView zone = (TextView) convertView.findViewById(R.id.zone);
        TextView message = (TextView) convertView.findViewById(R.id.message);
        TextView panel = (TextView) convertView.findViewById(R.id.panel);
        TextView messageType = (TextView) convertView.findViewById(R.id.messageType);
        ImageView videoView = (ImageView)convertView.findViewById(R.id.video);
        // Hidden on every bind so a recycled row does not keep the icon from an earlier event.
        videoView.setVisibility(View.GONE);

        Event eventItem = events.get(position);

        View v = convertView.findViewById(R.id.event_circle_icon);
        // The row's background is mutated so that it no longer shares its state with the other
        // rows; the colour is set again on every bind so recycled rows stay correct.
        GradientDrawable drawable = (GradientDrawable) v.getBackground().mutate();
        int color = EventColorLookup.findEventColor(BaseActivity.getAppContext(), eventItem.type, session.getItemList(sessionIndex));
        drawable.setColor(color);

        if (panelMode) {
            date.setText(eventItem.date);
        } else {
            // Every space becomes a line break, so a value with one space between date and time is
            // shown on two lines.
            date.setText(eventItem.date.replace(' ', '\n'));
        }

        if (!panelMode) {
            if (showGroup) {
                // A zone of -1 means no zone. With group 2 the text is "2 / -", and with zone 5 it
                // is "2 / 5".
                String text = Integer.toString(eventItem.group) + " / ";
                zone.setText(eventItem.zone == -1 ? text + "-" : text + Integer.toString(eventItem.zone));
            } else {
                if (eventItem.zone == -1) {
                    zone.setText("");
                } else {
                    zone.setText(Integer.toString(eventItem.zone));
                }
            }
        } else {
            if (eventItem.zone == -1) {
                zone.setText("");
            } else {
                zone.setText(Integer.toString(eventItem.zone));
            }
        }

        // Turns each "&quo" sequence in the stored text into a double quote character.
        message.setText(eventItem.message.replace("&quo", "\""));
        if (panelMode) {
            panel.setText(eventItem.pannel + "/" + eventItem.group);
        }
        // For type 0x5d the zone column is cleared and the message becomes the camera string plus
        // the zone number, replacing the text set above.
        if (eventItem.type == 0x5d) {
            zone.setText("");
            message.setText(convertView.getContext().getString(R.string.camera) + " №" + eventItem.zone);
        }
        messageType.setText(eventItem.msgType);

        int eventColor = UiHelper.getThemeColor(BaseActivity.getAppContext(), R.attr.mainEventTextColor);
        date.setTextColor(eventColor);
        zone.setTextColor(eventColor);
        if (panelMode) {
            panel.setTextColor(eventColor);
        }
        messageType.setTextColor(UiHelper.getThemeColor(BaseActivity.getAppContext(), R.attr.messageEventTextColor));
        message.setTextColor(UiHelper.getThemeColor(BaseActivity.getAppContext(), R.attr.messageEventTextColor));

        List<CameraSource> zonesList = session.getLinkedZones(panelIndex, eventItem.pannel, eventItem.group, eventItem.zone);

        if (zonesList != null && !zonesList.isEmpty()) {
            videoView.setVisibility(View.VISIBLE);
            // The filter reuses the event colour, so the video icon matches the row's circle.
            videoView.setColorFilter(EventColorLookup.findEventColor(convertView.getContext(), eventItem.type, session.getItemList(sessionIndex)), PorterDuff.Mode.SRC_ATOP);
        }

        return convertView;
    }
}

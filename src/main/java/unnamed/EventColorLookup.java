/*
 * Returns the color of the first event item whose eventType matches, mapped through
 * EventItem.colorForType; no match, an empty list or a null list all give the grey_event color.
 */
package unnamed;

import android.content.Context;

import com.braranix.android.mobile_keyboard.R;

import java.util.ArrayList;

public class EventColorLookup {
	public static int findEventColor(Context ctx, int eventType, ArrayList<EventItem> eventList){
		if(eventList != null){
			for(EventItem event : eventList){
				if(event.eventType == eventType){
					return EventItem.colorForType(ctx, event.colorType);
				}
			}
			return ctx.getResources().getColor(R.color.grey_event);
		}
		return ctx.getResources().getColor(R.color.grey_event);
	}
}

/*
 * Delivers a loaded list of events, or a message with its code.
 */
package unnamed;

import com.braranix.android.mobile_keyboard.model.Event;

import java.util.ArrayList;

public interface EventsCallback {
  void onEventsLoaded(ArrayList<Event> list);
  void onMessage(String code, String msg);
}

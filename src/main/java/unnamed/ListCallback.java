/*
 * Delivers a loaded list of event items, or a failure code and message.
 */
package unnamed;

import java.util.ArrayList;

public interface ListCallback {
  void onListLoaded(ArrayList<EventItem> list);
  void onFailure(String code, String msg);
}

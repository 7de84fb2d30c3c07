/*
 * Delivers a loaded list of panel items, or an error code and message.
 */
package unnamed;

import java.util.ArrayList;

public interface LoadCallback {
  void onLoaded(ArrayList<PanelItem> list);
  void onError(String code, String msg);
}

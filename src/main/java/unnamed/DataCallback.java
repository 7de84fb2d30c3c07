/*
 * Delivers panel ids, group ids, active values, names, addresses and nested alarm groups, or a
 * failure code and message.
 */
package unnamed;

import java.util.ArrayList;

public interface DataCallback {
  void onDataLoaded(ArrayList<String> panelIds, ArrayList<Integer> groupIds, ArrayList<Integer> active,
                    ArrayList<String> panelNames, ArrayList<String> panelAddresses,
                    ArrayList<ArrayList<Integer>> alarmGroups);
  void onFailure(String code, String msg);
}

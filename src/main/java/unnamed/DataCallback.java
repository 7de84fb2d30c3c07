package unnamed;

import java.util.ArrayList;

/**
 * Delivers parallel device lists indexed together, including per-device zone lists, or a failure
 * with its code.
 */
public interface DataCallback {
  void onDataLoaded(ArrayList<String> headers, ArrayList<Integer> ids, ArrayList<Integer> zones,
                    ArrayList<String> types, ArrayList<String> serials,
                    ArrayList<ArrayList<Integer>> xzones);
  void onFailure(String code, String msg);
}

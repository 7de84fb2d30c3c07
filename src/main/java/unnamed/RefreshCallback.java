/*
 * Single-method callback invoked to ask the listener to refresh.
 */
package unnamed;

public interface RefreshCallback  {
  void onRefresh();
}

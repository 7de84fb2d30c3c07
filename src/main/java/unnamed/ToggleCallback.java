/*
 * Reports the new on or off state after a toggle.
 */
package unnamed;

public interface ToggleCallback {
  void onToggled(boolean toggled);
}

/*
 * Receives the selected string value, or notice that selection was cancelled.
 */
package unnamed;

public interface SelectionCallback {
  void onSelect(String value);
  void onCancel();
}

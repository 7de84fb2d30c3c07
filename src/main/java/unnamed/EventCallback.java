/*
 * Receives an event as an id, a type string and an untyped payload.
 */
package unnamed;

public interface EventCallback {
  void onEvent(Integer id, String type, Object data);
}

package unnamed;

/**
 * Signals a dismissal, or a failure with a code and message.
 */
public interface ActionCallback {
  void onDismiss();
  void onFailure(String code, String msg);
}

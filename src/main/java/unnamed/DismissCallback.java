package unnamed;

/**
 * Signals a dismissal, or a confirmation of a given type.
 */
public interface DismissCallback {
  void onDismiss();
  void onConfirm(String type);
}

package unnamed;

/**
 * Signals closing, or an error with a code and message.
 */
public interface ErrorCallback {
  void onClose();
  void onError(String code, String msg);
}

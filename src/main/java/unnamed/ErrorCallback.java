package unnamed;

/**
 * Signals success, or an error with a code and message.
 */
public interface ErrorCallback {
  void onSuccess();
  void onError(String code, String msg);
}

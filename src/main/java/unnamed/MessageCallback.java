package unnamed;

/**
 * Delivers a custom message, or a result code and message.
 */
public interface MessageCallback {
  void onMessage(String custom);
  void onResult(String code, String msg);
}

package unnamed;

/**
 * Delivers the nonce, or a result code and message.
 */
public interface MessageCallback {
  void onMessage(String nonce);
  void onResult(String code, String msg);
}

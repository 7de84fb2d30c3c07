package unnamed;

/**
 * Delivers the nonce, or a failure code and message.
 */
public interface MessageCallback {
  void onNonce(String nonce);
  void onFailure(String code, String msg);
}

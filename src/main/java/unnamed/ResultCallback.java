package unnamed;

/**
 * Delivers a code and message on failure, or signals success.
 */
public interface ResultCallback {
  void onFailure(String code, String msg);
  void onSuccess();
}

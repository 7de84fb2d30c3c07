package unnamed;

/**
 * Delivers a code and message on success, then signals completion.
 */
public interface ResultCallback {
  void onSuccess(String code, String msg);
  void onComplete();
}

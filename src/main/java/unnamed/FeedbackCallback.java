package unnamed;

/**
 * Signals success, or a failure with a code and message.
 */
public interface FeedbackCallback {
  void onSuccess();
  void onFailure(String code, String msg);
}

package unnamed;

/**
 * Signals cancellation, or a failure with a code and message.
 */
public interface FeedbackCallback {
  void onCancel();
  void onFailure(String code, String msg);
}

package unnamed;

/**
 * Reports that a confirmation was accepted, with its callback id, or cancelled.
 */
public interface ProgressCallback {
  void onConfirmed(int callbackId);
  void onCancelled();
}

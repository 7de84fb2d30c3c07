package unnamed;

/**
 * Reports progress as a percentage or resets it.
 */
public interface ProgressCallback {
  void onProgress(int percent);
  void onReset();
}

package unnamed;

/**
 * Signals a failure, or reports the versions of the server's image and help text.
 */
public interface StatusCallback  {
  void onFailure();
  void onStatus(String imageVersion, String helpVersion);
}

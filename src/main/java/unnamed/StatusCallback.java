package unnamed;

/**
 * Asks for hiding, or reports the versions of the server's image and help text.
 */
public interface StatusCallback  {
  void onHide();
  void onStatus(String imageVersion, String helpVersion);
}

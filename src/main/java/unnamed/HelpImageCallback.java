package unnamed;

/**
 * Told by Utils.updateHelpAndImage once a new logo of the connection has been stored.
 */
public interface HelpImageCallback {
  /**
   * Called only after the logo is stored, so the implementation can reload it from there.
   */
  void onImageUpdate();
}

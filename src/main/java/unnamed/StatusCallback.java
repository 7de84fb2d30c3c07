package unnamed;

/**
 * Asks for hiding, or reports a status string with its code.
 */
public interface StatusCallback  {
  void onHide();
  void onStatus(String code, String status);
}

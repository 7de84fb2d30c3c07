package unnamed;

/**
 * Reports the authentication outcome with the credentials and number that were used.
 */
public interface AuthCallback {
  void onResult(boolean success, String login, String password, String number);
}

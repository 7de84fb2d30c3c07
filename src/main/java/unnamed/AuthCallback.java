package unnamed;

/**
 * Reports the server that was chosen, with its name, address and port.
 */
public interface AuthCallback {
  void onResult(boolean success, String serverName, String address, String port);
}

package unnamed;

/**
 * Reports that the connection of an id was closed, or that it is open, with its session id.
 */
public interface IdCallback {
  void onDisconnected(Integer id);
  void onConnected(Integer id, String sessionId);
}

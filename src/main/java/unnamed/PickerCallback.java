package unnamed;

/**
 * Delivers the parsed reply to a command with its raw text, or an error.
 */
public interface PickerCallback {
  void onCommandResult(SensorRecord reply, String replyText);
  void onError(String code, String msg);
}

/*
 * Delivers a device state on success, or an error code and message.
 */
package unnamed;

public interface OperationCallback {
  void onSuccess(DeviceState state);
  void onError(String code, String msg);
}

package unnamed;

/**
 * Delivers a selected sensor record with extra text, or an error.
 */
public interface PickerCallback {
  void onDeviceSelected(SensorRecord record, String extra);
  void onError(String code, String msg);
}

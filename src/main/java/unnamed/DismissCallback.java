package unnamed;

/**
 * Signals a failure, or delivers the image text.
 */
public interface DismissCallback {
  void onFailure();
  void onImageText(String imageText);
}

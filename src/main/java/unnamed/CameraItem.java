/*
 * Wraps one CameraLink in a public field for list use.
 */
package unnamed;

import com.braranix.android.mobile_keyboard.model.CameraLink;

/**
 * Holds a camera link.
 */
public class CameraItem {
    public CameraLink camera;

    public CameraItem(CameraLink camera) {
        this.camera = camera;
    }

}

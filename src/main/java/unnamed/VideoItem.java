package unnamed;

/**
 * One camera cell of the video grid: the camera's name and stream address, and how the cell is
 * marked (outlined when linked to an alarm, or blinking).
 */
public class VideoItem {
    public String name;
    /** The stream address that is played. */
    public String url;
    /** Label of the camera (CameraSource.label), used to look up its links. */
    public String cameraId;
    /** Set when the camera is linked to the object, group or an alarm zone on screen. */
    public boolean alarmLinked;
    public boolean blinkOn;
    public boolean blinkPending;

    /**
     * The int, String, int, int arguments are not used by the grid.
     */
    public VideoItem(String name, String url, String cameraId, int channel, String extra, int width, int height,
                     boolean alarmLinked, boolean blinkOn, boolean blinkPending) {
        // Only name, url, cameraId and the three flags are kept. The public fields let the marks
        // change on an existing item.
        this.name = name;
        this.url = url;
        this.cameraId = cameraId;
        this.alarmLinked = alarmLinked;
        this.blinkOn = blinkOn;
        this.blinkPending = blinkPending;
    }
}

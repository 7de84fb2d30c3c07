/*
 * Plain holder for a sensor's type, width, height, URL and title.
 */
package unnamed;

public class SensorRecord {
	public int type;
	public int width;
	public int height;
	public String url;
	public String title;
}

/*
 * Plain holder for one zone's id, name, alarm state, state and type.
 */
package unnamed;

public class ZoneEntry {
	public int id;
	public String name;
	public int alarmState;
	public int state;
	public int type;
}

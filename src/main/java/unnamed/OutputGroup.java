/*
 * Holds an output group's name, id, status, enabled flag and zones; hasActiveItem is true when any
 * zone has state 1, and false for a null or empty list.
 */
package unnamed;

import java.util.ArrayList;

public class OutputGroup {
	public String name;
	public int id;
	public String status;
	public boolean enabled;
	public ArrayList<ZoneEntry> items;	
	
	public static boolean hasActiveItem(ArrayList<ZoneEntry> items){
		if(items == null) return false;
		
		for(ZoneEntry zone: items){
			if(zone.state == 1){
				return true;
			}
		}
		
		return false;
	}
}

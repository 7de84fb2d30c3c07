/*
 * Plain holder for a named filter's lists of values, labels, ids and names, plus nested integer
 * groups.
 */
package unnamed;

import java.util.ArrayList;

public class FilterData {
	public String name;
	public ArrayList<Integer> values;		
	public ArrayList<String> labels;
	public ArrayList<Integer> ids;
	public ArrayList<String> names;	
	public ArrayList<ArrayList<Integer>> groups;
}

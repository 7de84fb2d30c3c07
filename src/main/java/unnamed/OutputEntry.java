/*
 * Plain holder for one output's id, name and numeric state.
 */
package unnamed;

public class OutputEntry {
	public int id;
	public String name;
	public int state;
}

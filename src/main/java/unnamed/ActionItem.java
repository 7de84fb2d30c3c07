/*
 * Holds an action entry's label, enabled flag and click listener; all three are set by the
 * constructor and read only through getters, so an instance stays fixed once built.
 */
package unnamed;

import android.view.View;

public class ActionItem {
	private String label;
	private boolean enabled;
	private View.OnClickListener clickListener;
	
	public String getLabel(){
		return this.label;
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}
	
	public View.OnClickListener getClickListener(){
		return clickListener;
	}
	
	public ActionItem(String label, boolean enabled, View.OnClickListener clickListener){
		this.label = label;
		this.enabled = enabled;
		this.clickListener = clickListener;
	}
}

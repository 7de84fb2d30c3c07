package unnamed;

import android.view.View;

/**
 * A menu entry: title, icon resource id and click listener.
 */
public class MenuItem2 {
	public String title;
	public int icon;
	public View.OnClickListener clickListener;
	
	public MenuItem2(String title, int icon, View.OnClickListener click) {
		this.title = title;
		this.icon = icon;
		this.clickListener = click;
	}
}

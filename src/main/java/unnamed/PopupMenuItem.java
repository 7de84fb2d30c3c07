/*
 * Plain holder for a popup menu entry's title, icon resource and click listener.
 */
package unnamed;

import android.view.View;

public class PopupMenuItem {
	public String title;
	public int icon;
	public View.OnClickListener clickListener;
	
	public PopupMenuItem(String title, int icon, View.OnClickListener click) {
		this.title = title;
		this.icon = icon;
		this.clickListener = click;
	}
}

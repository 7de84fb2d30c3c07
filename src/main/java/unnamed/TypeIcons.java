/*
 * Maps a type id to an icon drawable: ids 0 and 1 have their own icons, and every other id gets
 * the unknown icon.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.braranix.android.mobile_keyboard.R;

public class TypeIcons {
	public static Drawable getTypeIcon(Context ctx, int typeId){
		switch(typeId){
			case 0:
				return ctx.getResources().getDrawable(R.drawable.type_normal);
			case 1:
				return ctx.getResources().getDrawable(R.drawable.type_button);
			default:
				return ctx.getResources().getDrawable(R.drawable.unknown);
		}
	}
}

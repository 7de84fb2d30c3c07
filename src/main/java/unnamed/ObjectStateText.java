/*
 * Returns the localized text for an object state: 0 gives stationary, 1 gives moving, and every
 * other value gives the unknown-state string.
 */
package unnamed;

import android.content.Context;

import com.braranix.android.mobile_keyboard.R;

public class ObjectStateText {
	public static String getObjectStateText(Context ctx, int state){
		switch(state){
			case 0:
				return ctx.getResources().getString(R.string.object_stationary);
			case 1:
				return ctx.getResources().getString(R.string.object_moving);
			default:
				return ctx.getResources().getString(R.string.object_unknown);
		}
	}
}

/*
 * Maps a state id to its icon drawable. Ids 1, 2, 4, 6 and 7 have their own icons; any other id,
 * including 3 and 5, gets the unknown icon.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.braranix.android.mobile_keyboard.R;

public class StateIcons {
	public static Drawable getStateIcon(Context ctx, int stateId) {
		switch (stateId) {
		case 1:
			return ctx.getResources().getDrawable(R.drawable.state_normal);
		case 2:
			return ctx.getResources().getDrawable(R.drawable.state_alarm);
		case 4:
			return ctx.getResources().getDrawable(R.drawable.state_fire);
		case 6:
			return ctx.getResources().getDrawable(R.drawable.state_fault);
		case 7:
			return ctx.getResources().getDrawable(R.drawable.state_off);
		default:
			return ctx.getResources().getDrawable(R.drawable.unknown);
		}
	}
}

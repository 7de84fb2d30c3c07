/*
 * A toast with a custom layout that shows the given message, styled with the theme stored in the
 * user's preferences.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;

public class CustomToast extends Toast {
	private Context context;
	private String message;
	
	public CustomToast(Context context, String message, int duration) {
		super(context);
		// The theme is set on the passed context before inflating so that the layout's theme
		// attributes resolve against it; this also changes the theme of that context for its other
		// users.
		context.setTheme(UserSession.getInstance(context).getPreferences().getCurrTheme());
		this.context = context;
		this.message = message;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.toast, null);

		TextView text = (TextView) v.findViewById(R.id.toast_text);
		text.setText(message);

		this.setView(v);
		// LENGTH_LONG is the default; a duration of -1 keeps it, and any other value replaces it.
		this.setDuration(Toast.LENGTH_LONG);
		if(duration != -1){
			this.setDuration(duration);
		}
	}

}

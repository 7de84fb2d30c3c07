/*
 * Maps a numeric button style to the drawable resource id used as a button background.
 */
package unnamed;

import android.content.Context;

import com.braranix.android.mobile_keyboard.R;

public class ButtonBackgrounds {
    /**
     * Styles 0 to 5 each return their own drawable; any other value, including negatives, returns
     * the same drawable as style 0, so callers always get one of the six.
     */
    public static int backgroundForStyle(Context ctx, int style) {
        switch (style) {
            case 0:
                return R.drawable.generic_blue_button_bg;
            case 1:
                return R.drawable.generic_green_button;
            case 2:
                return R.drawable.generic_red_button_bg;
            case 3:
                return R.drawable.generic_yellow_button_bg;
            case 4:
                return R.drawable.generic_grey_button_bg;
            case 5:
                return R.drawable.generic_black_button_bg;
            default:
                return R.drawable.generic_blue_button_bg;
        }
    }
}

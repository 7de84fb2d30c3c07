/*
 * Holds one event's text, color type, active flag and event type, and maps a color type code to a
 * color value.
 */
package unnamed;

import android.content.Context;

import com.braranix.android.mobile_keyboard.R;

public class EventItem {
    public String text;
    public int colorType;
    public boolean active;
    public int eventType;

    /**
     * Codes 0 to 3 and 5 read fixed color resources. Code 4 reads the greyEventBg attribute from
     * the context's theme, so it follows the current theme. Any other code gives blue.
     */
    public static int colorForType(Context activity, int eventColorType) {
        switch (eventColorType) {
            case 0:
                return activity.getResources().getColor(R.color.blue_event);
            case 1:
                return activity.getResources().getColor(R.color.green_event);
            case 2:
                return activity.getResources().getColor(R.color.red_event);
            case 3:
                return activity.getResources().getColor(R.color.yellow_event);
            case 4:
                return UiHelper.getThemeColor(activity, R.attr.greyEventBg);
            case 5:
                return activity.getResources().getColor(R.color.black);
            default:
                return activity.getResources().getColor(R.color.blue);
        }
    }
}

/*
 * Classifies the device as phone, tablet or TV by its physical screen diagonal and caches the
 * answer in a static field. getSizeClass computes the class on its first call from the activity's
 * default display, then returns the cached value whatever activity is passed. isSmallScreen only
 * reads the cache, so it returns false until getSizeClass has run once.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class ScreenUtils {

    public static final int SIZE_CLASS_PHONE = 1;
    public static final int SIZE_CLASS_TABLET = 2;
    public static final int SIZE_CLASS_TV = 8;

    // 16 marks a size class that has not been computed yet
    private static int sizeClass = 16;

    public static boolean isSmallScreen() {
        return sizeClass == SIZE_CLASS_PHONE;
    }

    public static int getSizeClass(Activity activity) {
        if (sizeClass == 16) {
            sizeClass = computeSizeClass(activity);
        }

        return sizeClass;
    }

    private static int computeSizeClass(Activity activity) {
        double inches = getDiagonalInches(activity.getWindowManager());

        // A diagonal of at most 5.5 inches is a phone, more than that up to 13 is a tablet, and
        // anything larger is a TV.
        if (inches <= 5.5) {
            return SIZE_CLASS_PHONE;
        }

        if (inches <= 13) {
            return SIZE_CLASS_TABLET;
        }

        return SIZE_CLASS_TV;
    }

    public static double getDiagonalInches(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Pixels divided by dots per inch give inches per side. For example, 1080x1920 at 480 dpi
        // gives 2.25 and 4.0 inches, a diagonal of about 4.59, which makes it a phone.
        double widthInches = metrics.widthPixels / (double) metrics.densityDpi;
        double heightInches = metrics.heightPixels / (double) metrics.densityDpi;

        return Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    }
}

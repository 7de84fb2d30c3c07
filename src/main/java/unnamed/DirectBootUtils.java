/*
 * Reports whether the current user's credential-protected storage is unlocked, and treats devices
 * below Android N as always unlocked. A true result is cached in a volatile static flag, so later
 * calls skip the system service. A false result is checked again on every call. The UserManager is
 * fetched lazily through a double-checked volatile field, and that reference is dropped once the
 * user is unlocked or after a failed query.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

public class DirectBootUtils {
    /**
     * Filled lazily by getUserManager; setting it to null forces a fresh lookup on the next
     * attempt.
     */
    private static volatile UserManager userManager;
    private static volatile boolean userUnlocked;

    static {
        // Below N the flag starts true, so the N-only UserManager methods are never reached there.
        userUnlocked = !DirectBootUtils.isAtLeastNougat();
    }

    private DirectBootUtils() {
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isUserUnlockedSafe(final Context context) {
        return !DirectBootUtils.isAtLeastNougat() || DirectBootUtils.checkUserUnlocked(context);
    }

    @TargetApi(24)
    @RequiresApi
    private static boolean checkUserUnlocked(final Context context) {
        // Once the flag is true it stays true, and the service is not consulted again.
        if (!DirectBootUtils.userUnlocked) {
            // up to two attempts, the user manager may throw while the system is starting
            int i = 1;
            while (i <= 2) {
                final UserManager userManager = getUserManager(context);
                // A missing UserManager counts as unlocked, so callers are not blocked.
                if (userManager == null) {
                    DirectBootUtils.userUnlocked = true;
                    return true;
                }
                try {
                    // A user that is not running also counts as unlocked, so only a running,
                    // locked user yields false.
                    DirectBootUtils.userUnlocked = (userManager.isUserUnlocked() || !userManager.isUserRunning(android.os.Process.myUserHandle()));
                } catch (NullPointerException e) {
                    Log.w("DirectBootUtils", "Failed to check if user is unlocked", e);
                    // Dropping the cached manager makes the second attempt fetch a new one; after
                    // two failures the flag keeps its false value.
                    DirectBootUtils.userManager = null;
                    ++i;
                    continue;
                }
                break;
            }
            if (DirectBootUtils.userUnlocked) {
                // The manager is no longer needed once the unlocked state is cached.
                DirectBootUtils.userManager = null;
            }
            return DirectBootUtils.userUnlocked;
        }
        return true;
    }

    @TargetApi(24)
    @RequiresApi
    @VisibleForTesting
    private static UserManager getUserManager(final Context context) {
        // The lock is taken only while the field is null; because the field is volatile, other
        // threads see the stored manager.
        if (DirectBootUtils.userManager == null) {
            synchronized (DirectBootUtils.class) {
                if (DirectBootUtils.userManager == null) {
                    DirectBootUtils.userManager = context.getSystemService(UserManager.class);
                }
            }
        }
        return DirectBootUtils.userManager;
    }
}

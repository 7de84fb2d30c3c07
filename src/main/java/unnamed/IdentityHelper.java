/*
 * Runs a supplier, and if it throws SecurityException, runs it once more with the binder calling
 * identity cleared to this process's own.
 */
package unnamed;

import android.os.Binder;

public final class IdentityHelper {
	public static <V> V callWithClearedIdentity(final ThrowingSupplier<V> throwingSupplier) {
		try {
			return throwingSupplier.get();
		}
		catch (SecurityException e) {
            // retry with the caller's identity cleared
            final long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                return throwingSupplier.get();
            }
            finally {
                // The caller's identity is restored in finally, even if the retry throws; a second
                // SecurityException propagates.
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    }
}

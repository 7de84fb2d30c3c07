/*
 * Process-wide flag source that reads string values from the GservicesStore content provider. The
 * single instance is built on the first request. Only when the read permission is granted does it
 * hold the context and register a GservicesObserver on the store's URI and its descendants;
 * otherwise it has no context and every lookup yields null. Reads go through IdentityHelper, which
 * retries once with the binder identity cleared.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import androidx.annotation.GuardedBy;
import androidx.core.content.PermissionChecker;

final class GservicesLoader implements FlagSource
{
	@GuardedBy("GservicesLoader.class")
	static GservicesLoader instance;
	private final Context context;
	
	/**
	 * The permission is checked only when the instance is first built; later calls get that same
	 * instance whatever context they pass.
	 */
	static GservicesLoader getInstance(final Context context) {
		synchronized (GservicesLoader.class) {
			if (GservicesLoader.instance == null) {
				// without the permission the loader has no context and returns no values
				GservicesLoader.instance = ((PermissionChecker.checkSelfPermission(context, "com.google.android.providers.gsf.permission.READ_GSERVICES") == PermissionChecker.PERMISSION_GRANTED) ? new GservicesLoader(context) : new GservicesLoader());
			}
			return GservicesLoader.instance;
		}
	}
	
	private GservicesLoader(final Context context) {
		super();
		this.context = context;
		this.context.getContentResolver().registerContentObserver(GservicesStore.CONTENT_URI, true, new GservicesObserver(this, null));
	}
	
	private GservicesLoader() {
		super();
		this.context = null;
	}
	
	private final String getGservice(final String key) {
		if (this.context != null) {
			try {
                return IdentityHelper.callWithClearedIdentity(new ThrowingSupplier<String>() {
					@Override
					public String get() {
						return GservicesStore.getString(context.getContentResolver(), key, null);
					}
				});
			}
			catch (SecurityException ex) {
				// String.valueOf turns a null key into "null" for the log message; after logging,
				// the lookup yields null.
				final String value = String.valueOf(key);
				Log.e("GservicesLoader", (value.length() != 0) ? "Unable to read GServices for: ".concat(value) : new String("Unable to read GServices for: "), ex);
			}
		}
		return null;
	}
	
	@Override
	public final Object getFlag(final String flag) {
		return this.getGservice(flag);
	}
}

/*
 * Content observer that invalidates the shared FlagCache on any change under the store URI it is
 * registered on.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

final class GservicesObserver extends ContentObserver
{
	GservicesObserver(final GservicesLoader gservicesLoader, final Handler handler) {
		super(null);
	}
	
	@Override
	public final void onChange(final boolean selfChange) {
		FlagCache.invalidate();
	}
}

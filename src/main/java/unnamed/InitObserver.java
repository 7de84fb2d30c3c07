/*
 * Content observer that, on any change, sets GservicesStore's contentChanged flag to true.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

final class InitObserver extends ContentObserver
{
	InitObserver(final Handler handler)
	{
		super(null);
	}
	
	@Override
	public final void onChange(final boolean selfChange)
	{
		GservicesStore.contentChanged.set(true);
	}
}

/*
 * Content observer that clears the owning PhenotypeFlagLoader's cached flags whenever its watched
 * URI changes.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

final class FlagChangeObserver extends ContentObserver
{
    private final PhenotypeFlagLoader owner;
    
    FlagChangeObserver(final PhenotypeFlagLoader owner, final Handler handler) {
        // With a null handler, onChange runs on the notifying binder thread.
        super(null);
        this.owner = owner;
    }
    
    @Override
    public final void onChange(final boolean selfChange) {
        this.owner.invalidateCache();
    }
}

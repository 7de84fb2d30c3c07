// Stand-in for the outside flag library's shared cache of flag values, which GservicesObserver and
// PhenotypeFlagLoader invalidate when a provider reports a change.
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

final class FlagCache {
    /** Raised on each invalidation; a value read under an older version is stale. */
    static final AtomicInteger version = new AtomicInteger();

    private FlagCache() {
    }

    static void invalidate() {
        version.incrementAndGet();
    }
}

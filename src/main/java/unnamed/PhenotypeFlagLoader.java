/*
 * Flag source that loads all key/value rows from one content URI and caches them as a map.
 * getInstance keeps one loader per URI in a static map under the class lock. The constructor
 * registers a FlagChangeObserver, whose callback calls invalidateCache to drop the map, invalidate
 * FlagCache and notify registered ConfigChangeListeners. The map is reloaded lazily on the next
 * getFlagMap call, using double-checked locking on cacheLock.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.GuardedBy;
import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PhenotypeFlagLoader implements FlagSource
{
    private static final String[] PROJECTION;
    @GuardedBy("PhenotypeFlagLoader.class")
    static final Map<Uri, PhenotypeFlagLoader> instances;
    private final Object cacheLock;
    private final List<ConfigChangeListener> observers;
    private final Uri uri;
    private final ContentResolver resolver;
    /**
     * Null means the flags are not loaded yet or were invalidated. The field is volatile so the
     * unlocked first read in getFlagMap sees a map stored under cacheLock.
     */
    private volatile Map<String, String> flagCache;
    
    private PhenotypeFlagLoader(final ContentResolver resolver, final Uri uri) {
        this.cacheLock = new Object();
        this.observers = new ArrayList<ConfigChangeListener>();
        this.resolver = resolver;
        this.uri = uri;
        resolver.registerContentObserver(uri, false, new FlagChangeObserver(this, null));
    }
    
    public static PhenotypeFlagLoader getInstance(final ContentResolver contentResolver, final Uri key) {
        synchronized (PhenotypeFlagLoader.class) {
            PhenotypeFlagLoader value = PhenotypeFlagLoader.instances.get(key);
            // If registering the observer throws SecurityException, nothing is stored and null is
            // returned, so a later call tries again.
            if (value == null) {
                try {
                    final PhenotypeFlagLoader phenotypeFlagLoader = new PhenotypeFlagLoader(contentResolver, key);
                    try {
                        PhenotypeFlagLoader.instances.put(key, phenotypeFlagLoader);
                    }
                    catch (SecurityException ex) {}
                    value = phenotypeFlagLoader;
                }
                catch (SecurityException ex2) {}
            }
            return value;
        }
    }
    
    public final Map<String, String> getFlagMap() {
        Map<String, String> map;
        if ((map = this.flagCache) == null) {
            synchronized (this.cacheLock) {
                if ((map = this.flagCache) == null) {
                    map = this.loadFlags();
                    this.flagCache = map;
                }
            }
        }
        // A failed load returns null, which is not cached, so the next call retries while callers
        // see an empty map meanwhile. An empty but successful load is cached.
        if (map != null) {
            return map;
        }
        return Collections.emptyMap();
    }
    
    public final void invalidateCache() {
        synchronized (this.cacheLock) {
            // The field is cleared under cacheLock, so a load in progress finishes first and its
            // map is then discarded.
            this.flagCache = null;
            FlagCache.invalidate();
        }
        // Listeners are notified under this object's monitor, after cacheLock has been released.
        synchronized (this) {
            final Iterator<ConfigChangeListener> iterator = this.observers.iterator();
            while (iterator.hasNext()) {
                iterator.next().onConfigurationChanged();
            }
        }
    }
    
    private final Map<String, String> loadFlags() {
        try {
            return IdentityHelper.callWithClearedIdentity(new ThrowingSupplier<Map<String, String>>() {
                @Override
                public Map<String, String> get() {
                    final Cursor query = resolver.query(PhenotypeFlagLoader.this.uri, PhenotypeFlagLoader.PROJECTION, null, null, null);
                    // A null cursor yields an empty map, which is then cached like any successful
                    // result.
                    if (query == null) {
                        return Collections.emptyMap();
                    }
                    try {
                        final int count = query.getCount();
                        if (count == 0) {
                            return Collections.emptyMap();
                        }
                        // Up to 256 rows use a compact ArrayMap. Larger results use a HashMap
                        // sized to the row count with load factor 1.0, so it never resizes while
                        // filling: 300 rows get 512 buckets and a threshold of 512.
                        final Map<String, String> flags = (count <= 256) ? new ArrayMap<String, String>(count) : new HashMap<String, String>(count, 1.0f);
                        while (query.moveToNext()) {
                            // Column 0 is the key and column 1 the value, per PROJECTION; a
                            // repeated key keeps the last row's value.
                            flags.put(query.getString(0), query.getString(1));
                        }
                        return flags;
                    }
                    finally {
                        query.close();
                    }
                }
            });
        }
        catch (SecurityException | SQLiteException ex) {
            // Both failure types are logged and mapped to null, so getFlagMap falls back to an
            // empty map.
            Log.e("ConfigurationContentLoader", "PhenotypeFlag unable to load ContentProvider, using default values");
            return null;
        }
    }
    
    @Override
    public final Object getFlag(final String flag) {
        return this.getFlagMap().get(flag);
    }
    
    static {
        instances = new ArrayMap<>();
        PROJECTION = new String[] { "key", "value" };
    }
}

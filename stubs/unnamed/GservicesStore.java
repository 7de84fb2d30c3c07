// Stand-in for the outside client of the device's shared settings provider that GservicesLoader and
// InitObserver use: the provider's URI, a string lookup by key, and the flag that marks its content
// as changed.
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

final class GservicesStore {
    /** The provider that answers a key (the single selection argument) with a row of key and value. */
    static final Uri CONTENT_URI = Uri.parse("content://gservices");

    /** Set when the provider reports a change. */
    static final AtomicBoolean contentChanged = new AtomicBoolean();

    private GservicesStore() {
    }

    /** The value stored under key, or defaultValue when the provider has none or is absent. */
    static String getString(ContentResolver resolver, String key, String defaultValue) {
        Cursor cursor = resolver.query(CONTENT_URI, null, null, new String[] { key }, null);
        if (cursor == null) {
            return defaultValue;
        }
        try {
            String value = cursor.moveToFirst() ? cursor.getString(1) : null;
            return value != null ? value : defaultValue;
        } finally {
            cursor.close();
        }
    }
}

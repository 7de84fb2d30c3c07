/*
 * Builds a content URI by URI-encoding a path and appending it to a fixed provider base; for
 * example, "a b" becomes "a%20b".
 */
package unnamed;

import android.net.Uri;

public final class PhenotypeUris {
    public static Uri phenotypeUri(String path) {
        String encoded = String.valueOf(Uri.encode(path));
        return Uri.parse(encoded.length() != 0 ? "content://com.google.android.gms.phenotype/".concat(encoded) : new String("content://com.google.android.gms.phenotype/"));
    }
}

/*
 * Common lookup of a flag value by name, yielding null when the flag is absent.
 */
package unnamed;

import androidx.annotation.Nullable;

interface FlagSource {
	@Nullable Object getFlag(final String flag);
}

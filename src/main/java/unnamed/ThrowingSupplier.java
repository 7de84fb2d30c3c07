/*
 * Single-method supplier that passes a deferred call to IdentityHelper.
 */
package unnamed;

public interface ThrowingSupplier<V> {
	V get();
}

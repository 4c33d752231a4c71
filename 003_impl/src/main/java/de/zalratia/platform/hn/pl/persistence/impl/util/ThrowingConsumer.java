/*
 * Consumer whose accept may throw the checked exception type E.
 */
package de.zalratia.platform.hn.pl.persistence.impl.util;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> {

	public void accept(T value) throws E;
	
}

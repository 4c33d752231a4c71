/*
 * A two-argument function whose apply may throw any checked Exception.
 */
package de.zalratia.platform.hn.pl.persistence.api;

@FunctionalInterface
public interface ThrowingBiFunction<P1, P2, R> {
	R apply(P1 p1, P2 p2) throws Exception;
}

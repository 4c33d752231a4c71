package de.zalratia.platform.hn.pl.persistence.impl.util;

public class Assert {

	/**
	 * Throws IllegalArgumentException with the given message when value is null.
	 */
	public static void assertNotNull(String message, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
	}

}

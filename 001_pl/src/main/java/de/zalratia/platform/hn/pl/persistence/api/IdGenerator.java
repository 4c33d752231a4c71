/*
 * Builds ids from a start time taken once per instance, shifted left four bits, plus a
 * per-instance counter. Before returning, it sleeps until the clock shifted the same way passes
 * the id, then converts the result to a String, Long or Integer.
 */
package de.zalratia.platform.hn.pl.persistence.api;

public class IdGenerator {
	private static final int BITS_FOR_COUNTER = 4;
	private long startTime = System.currentTimeMillis();
	private long counter = 0;

	public <T> T generate(Class<T> idType) throws Exception {
		Object newId = null;

		long id = (startTime << BITS_FOR_COUNTER) + counter++;

		// block until next milli is fetched if all ids in that milli have been
		// issued
		while (System.currentTimeMillis() << BITS_FOR_COUNTER <= id) {
			Thread.sleep(1);
		}

		if (String.class.equals(idType)) {
			// Uses the counter after its increment, so the first String id ends in ":1".
			newId = startTime + ":" + counter;
		} else if (Long.class.equals(idType)) {
			newId = id;
		} else if (Integer.class.equals(idType)) {
			newId = (int) (id & 0xFFFFFFFFL);
		} else {
			throw new Exception("Could not generate ID for type " + idType);
		}

		return idType.cast(newId);
	}
}

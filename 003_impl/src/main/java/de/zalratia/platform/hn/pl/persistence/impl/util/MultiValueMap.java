/*
 * Maps each key to a set of values, so repeated values per key collapse. get never returns null
 * for a missing key.
 */
package de.zalratia.platform.hn.pl.persistence.impl.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MultiValueMap<K, V> extends HashMap<K, Set<V>> {

	@Override
	public Set<V> get(Object key) {
		Set<V> values = super.get(key);
		if (values == null) {
			// This empty set is not stored; the add methods put it back so the change is kept.
			values = new HashSet<>();
		}
		return values;
	}
	
	public void addSingle(K key, V value) {
		Set<V> values = get(key);
		values.add(value);
		put(key, values);
	}
	
	public void addAll(K key, Collection<? extends V> additionalValues) {
		Set<V> values = get(key);
		values.addAll(additionalValues);
		put(key, values);
	}
	
	public void mergeAll(MultiValueMap<K, V> other) {
		for (Entry<K, Set<V>> e : other.entrySet()) {
			addAll(e.getKey(), e.getValue());
		}
	}
	
}

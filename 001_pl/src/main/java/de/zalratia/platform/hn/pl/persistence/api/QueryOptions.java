/*
 * Collects four lists of attribute names for a query: those to select, to deselect, to sort
 * ascending and to sort descending. Each setter replaces its whole list with the given names,
 * minus null and empty entries, and returns this for chaining. equals, hashCode and toString cover
 * all four lists. Getters hand out the lists themselves.
 */
package de.zalratia.platform.hn.pl.persistence.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class QueryOptions {
	/**
	 * Shared instance with four empty lists. Because it is an anonymous subclass, equals never
	 * matches it to a plain new QueryOptions, even when every list is empty.
	 */
	public static final QueryOptions NONE = new QueryOptions() {
		@Override
		public String toString() {
			return "QueryOptions.NONE";
		}
	};

	/**
	 * These start as empty LinkedLists. After a setter runs, each holds whatever list purgeEmpty
	 * returned.
	 */
	private List<String> selectedAttributes = new LinkedList<>();
	private List<String> deselectedAttributes = new LinkedList<>();
	private List<String> ascendingSortedAttributes = new LinkedList<>();
	private List<String> descendingSortedAttributes = new LinkedList<>();

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in this object and in
	 * its equals and hashCode.
	 */
	public List<String> getSelectedAttributes() {
		return selectedAttributes;
	}

	public List<String> getDeselectedAttributes() {
		return deselectedAttributes;
	}

	public List<String> getAscendingSortedAttributes() {
		return ascendingSortedAttributes;
	}

	public List<String> getDescendingSortedAttributes() {
		return descendingSortedAttributes;
	}

	/**
	 * Replaces rather than appends: calling selectAttributes("a") and then selectAttributes("b")
	 * leaves only b.
	 */
	public QueryOptions selectAttributes(String... selectAttrNames) {
		selectedAttributes = purgeEmpty(selectAttrNames);
		return this;
	}

	public QueryOptions deselectAttributes(String... deselectAttrNames) {
		deselectedAttributes = purgeEmpty(deselectAttrNames);
		return this;
	}

	public QueryOptions sortAscending(String... attributes) {
		ascendingSortedAttributes = purgeEmpty(attributes);
		return this;
	}

	public QueryOptions sortDescending(String... attributes) {
		descendingSortedAttributes = purgeEmpty(attributes);
		return this;
	}

	/**
	 * sortDescending("") leaves both sort lists empty, so this then gives false.
	 */
	public boolean hasAttributesToSort() {
		return !getAscendingSortedAttributes().isEmpty() || !getDescendingSortedAttributes().isEmpty();
	}

	/**
	 * Returns an empty list for a null array. Otherwise it keeps order and duplicates and drops
	 * only null and empty strings, so {"a", null, "", "a"} becomes [a, a]. The null case yields
	 * Collections.emptyList, which rejects add.
	 */
	protected List<String> purgeEmpty(String[] elts) {
		if (elts == null) {
			return Collections.emptyList();
		}
		return Arrays.asList(elts).stream().filter(attr -> (attr != null && !attr.isEmpty())).collect(Collectors.toList());
	}

	@Override
	public int hashCode() {
		// Mixes the four list hashes in the same order equals compares them. Lists hash by element
		// order, so [a, b] and [b, a] give different results.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ascendingSortedAttributes == null) ? 0 : ascendingSortedAttributes.hashCode());
		result = prime * result + ((descendingSortedAttributes == null) ? 0 : descendingSortedAttributes.hashCode());
		result = prime * result + ((deselectedAttributes == null) ? 0 : deselectedAttributes.hashCode());
		result = prime * result + ((selectedAttributes == null) ? 0 : selectedAttributes.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass such as NONE only equals an
		// instance of that same subclass.
		if (getClass() != obj.getClass())
			return false;
		QueryOptions other = (QueryOptions) obj;
		if (ascendingSortedAttributes == null) {
			if (other.ascendingSortedAttributes != null)
				return false;
		} else if (!ascendingSortedAttributes.equals(other.ascendingSortedAttributes))
			return false;
		if (descendingSortedAttributes == null) {
			if (other.descendingSortedAttributes != null)
				return false;
		} else if (!descendingSortedAttributes.equals(other.descendingSortedAttributes))
			return false;
		if (deselectedAttributes == null) {
			if (other.deselectedAttributes != null)
				return false;
		} else if (!deselectedAttributes.equals(other.deselectedAttributes))
			return false;
		if (selectedAttributes == null) {
			if (other.selectedAttributes != null)
				return false;
		} else if (!selectedAttributes.equals(other.selectedAttributes))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "QueryOptions [selectedAttributes=" + selectedAttributes + ", deselectedAttributes=" + deselectedAttributes + ", ascendingSortedAttributes=" + ascendingSortedAttributes + ", descendingSortedAttributes=" + descendingSortedAttributes + "]";
	}

}

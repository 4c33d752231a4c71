/*
 * Pairs a store id pattern with a set of Access rights. In the pattern, + stands for one or more
 * characters and * for any run of characters. The pattern is compiled to a regex once and must
 * match the whole id.
 */
package de.zalratia.platform.hn.pl.persistence.api.permission;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreAccessPermission {

	public static enum Access {
		CREATE, READ, UPDATE, DELETE, SELF, NOTIFICATION;
	}

	/**
	 * Its override matches every id, even null. The pattern + alone would need at least one
	 * character.
	 */
	public static final StoreAccessPermission ANY = new StoreAccessPermission("+", Access.values()) {
		@Override
		public boolean matchesId(String storeId) {
			return true;
		}
	};

	private final String patternString;
	private final Pattern storeIdPattern;
	private final EnumSet<Access> access;

	/**
	 * Example: machine-* becomes machine-.*, which matches machine- and machine-abc, while
	 * machine-+ needs at least one character after the hyphen. Other characters go into the regex
	 * as they stand.
	 */
	protected String patternToRegex(String permissionPattern) {
		String regex = permissionPattern.replaceAll("\\+", ".+");
		regex = regex.replaceAll("\\*", ".*");
		return regex;
	}

	public StoreAccessPermission(String storeIdPatternString, Access... accesses) {
		Objects.requireNonNull(storeIdPatternString, "storeIdPattern must not be null");
		this.patternString = storeIdPatternString;
		this.storeIdPattern = Pattern.compile(patternToRegex(storeIdPatternString));
		// Duplicate accesses collapse into one, and passing none gives an empty set.
		this.access = Sets.newEnumSet(Arrays.asList(accesses), Access.class);
	}

	/**
	 * Returns a new instance and leaves this one unchanged. toArray fills the first size - 1
	 * slots, the last slot gets newAccess, and the EnumSet drops it if it is already present.
	 */
	public StoreAccessPermission addAcces(Access newAccess) {
		int size = getAccess().size() + 1;
		Access[] newAccesses = getAccess().toArray(new Access[size]);
		newAccesses[size - 1] = newAccess;
		return new StoreAccessPermission(patternString, newAccesses);
	}

	/**
	 * Because matches needs the whole id to fit, the pattern machine does not match machines.
	 */
	public boolean matchesId(String storeId) {
		if (storeId == null)
			return false;
		Matcher matcher = storeIdPattern.matcher(storeId);
		return matcher.matches();
	}

	public EnumSet<Access> getAccess() {
		return access;
	}

	@Override
	public String toString() {
		return "StoreAccessPermission [" + (storeIdPattern != null ? "storeIdPattern=" + storeIdPattern + ", " : "") + (access != null ? "access=" + access : "") + "]";
	}

}

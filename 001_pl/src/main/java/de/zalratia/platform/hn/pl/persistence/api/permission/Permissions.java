/*
 * Holds a collection of StoreAccessPermission entries and answers whether a store id allows a
 * given Access. Lookups take the first entry in iteration order whose pattern matches, so the
 * order in which entries are added decides between overlapping patterns. Entries come from
 * chainable adders or from role strings of the form id or id:access.
 */
package de.zalratia.platform.hn.pl.persistence.api.permission;

import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission.Access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Permissions {

	/**
	 * Shared instance whose list can still grow, so adders called on ANY change it for every user.
	 */
	public static final Permissions ANY = new Permissions().addPermission(StoreAccessPermission.ANY);

	private Collection<StoreAccessPermission> permissions;

	public Permissions() {
		this(new ArrayList<>());
	}

	/**
	 * Keeps the given collection itself, so later adds also land in the caller's collection.
	 */
	public Permissions(Collection<StoreAccessPermission> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Copies the entry list, so adds to either object don't reach the other. The entries
	 * themselves are shared.
	 */
	public Permissions(Permissions other) {
		this(new ArrayList<>(other.getPermissions()));
	}

	public Collection<StoreAccessPermission> getPermissions() {
		return this.permissions;
	}

	/**
	 * Returns the first matching entry or null. ANY matches every id, null included.
	 */
	public StoreAccessPermission getPermissionForStore(String storeId) {
		for (StoreAccessPermission p : getPermissions()) {
			if (p.matchesId(storeId)) {
				return p;
			}
		}
		return null;
	}

	public Permissions addPermission(String storeIdPattern, Access... accesses) {
		StoreAccessPermission p = new StoreAccessPermission(storeIdPattern, accesses);
		getPermissions().add(p);
		return this;
	}

	public Permissions addPermission(String storeIdPattern, EnumSet<Access> accesses) {
		addPermission(storeIdPattern, accesses.toArray(new Access[0]));
		return this;
	}

	public Permissions addPermission(StoreAccessPermission p) {
		getPermissions().add(p);
		return this;
	}

	public Permissions allowedStores(String... storeIds) {
		for (String storeId : storeIds) {
			StoreAccessPermission p = new StoreAccessPermission(storeId, Access.values());
			getPermissions().add(p);
		}
		return this;
	}

	/**
	 * Splits each role on ':' and keys entries by id. For example ["field:read", "field:update",
	 * "machine"] gives field with READ and UPDATE, and machine with every Access. An id without
	 * ':' resets that id to full access. Text after a second ':' is ignored. Access.valueOf throws
	 * IllegalArgumentException for an unknown name. Output order follows the HashMap, not the
	 * input.
	 */
	private static Collection<StoreAccessPermission> createStoreAccessPermissionsFromRolePermissions(Collection<String> rolePermissions) {
		Map<String, StoreAccessPermission> permissionsPerId = new HashMap<>();

		rolePermissions.forEach((role) -> {
			String[] components = role.split(":");
			String id = components[0];
			StoreAccessPermission p = permissionsPerId.get(id);
			if (components.length > 1) {
				String accessRight = components[1].toUpperCase();
				Access access = Access.valueOf(accessRight);
				if (p == null) {
					p = new StoreAccessPermission(id, access);
				} else {
					p = p.addAcces(access);
				}
			} else {
				// missing permission defaults to full access
				p = new StoreAccessPermission(id, Access.values());
			}
			permissionsPerId.put(id, p);
		});

		return new ArrayList<>(permissionsPerId.values());
	}

	public static Permissions createFromRolePermissions(Collection<String> permissionFromRoles) {
		return new Permissions(createStoreAccessPermissionsFromRolePermissions(permissionFromRoles));
	}

	/**
	 * Checks only the first matching entry, so a narrow earlier entry hides a broader later one
	 * for the same id.
	 */
	public boolean allowsAccess(String storeId, Access access) {
		StoreAccessPermission permissionForStore = getPermissionForStore(storeId);
		if (permissionForStore == null) {
			return false;
		}
		return permissionForStore.getAccess().contains(access);
	}

	@Override
	public String toString() {
		return "Permissions [" + (permissions != null ? "permissions=" + permissions : "") + "]";
	}

}

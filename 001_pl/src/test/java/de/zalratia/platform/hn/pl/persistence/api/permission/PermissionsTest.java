/*
 * Checks how Permissions turns role strings and store patterns into access decisions. Role entries
 * add up per store, and an unknown access name is refused. Pattern entries are tried in the order
 * they were added, and the first one that matches a store decides.
 */
package de.zalratia.platform.hn.pl.persistence.api.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission.Access;

import java.util.Arrays;

import org.junit.Test;

public class PermissionsTest {

	@Test
	public void rolePermissionsAddUpPerStore() {
		// The bare "field" entry has no access part and grants every access on that store, as the
		// DELETE check below shows.
		Permissions perms = Permissions.createFromRolePermissions(Arrays.asList("machine:read", "machine:create", "field"));

		assertTrue(perms.allowsAccess("machine", Access.READ));
		assertTrue(perms.allowsAccess("machine", Access.CREATE));
		assertFalse(perms.allowsAccess("machine", Access.DELETE));
		assertTrue(perms.allowsAccess("field", Access.DELETE));
		assertFalse(perms.allowsAccess("implement", Access.READ));
		// allowedStores("implement") yields permissions under which implement is readable,
		// although no role names it.
		assertTrue(perms.allowedStores("implement").allowsAccess("implement", Access.READ));
		assertThrows(IllegalArgumentException.class,
				() -> Permissions.createFromRolePermissions(Arrays.asList("machine:fly")));
	}

	@Test
	public void storePatternsMatchAndTheFirstMatchDecides() {
		Permissions perms = new Permissions()
				.addPermission("machine", Access.READ)
				.addPermission("machine+", Access.DELETE)
				.addPermission("custom_gui-*", Access.values());

		// machine matches the first entry, so the DELETE from the later machine+ entry never
		// applies to it; machine-combination falls through to machine+.
		assertFalse(perms.allowsAccess("machine", Access.DELETE));
		assertTrue(perms.allowsAccess("machine-combination", Access.DELETE));
		assertTrue(perms.allowsAccess("custom_gui-", Access.UPDATE));
		assertTrue(perms.allowsAccess("custom_gui-dashboard", Access.UPDATE));
		assertFalse(perms.allowsAccess("custom_gui", Access.UPDATE));
		// ANY allows every access, even for a null store name.
		assertTrue(Permissions.ANY.allowsAccess(null, Access.SELF));
	}
}

/*
 * Carries reader settings: whether references are expanded, and a Permissions set. It does not
 * extend OptionsBase, so its permissions field can be swapped out whole by forRolePermissions or
 * forPermissions.
 */
package de.zalratia.platform.hn.pl.persistence.api;

import de.zalratia.platform.hn.pl.persistence.api.permission.Permissions;
import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission;

import java.util.Collection;

public class ReaderOptions {

	/**
	 * Shared instance that starts with the ANY permission. addPermission and allowedStores append
	 * to that same shared set.
	 */
	public static final ReaderOptions NONE = new ReaderOptions() {
		{
			addPermission(StoreAccessPermission.ANY);
		}
	};

	/**
	 * Defaults to false until doExpandReferences sets it.
	 */
	private boolean expandReferences;
	private Permissions permissions = new Permissions();

	public ReaderOptions doExpandReferences(boolean doit) {
		this.expandReferences = doit;
		return this;
	}

	public boolean isExpandReferences() {
		return this.expandReferences;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	/**
	 * Discards any permissions added earlier. Calls to allowedStores or addPermission made
	 * afterwards append to the new set.
	 */
	public ReaderOptions forRolePermissions(Collection<String> rolePermissions) {
		this.permissions = Permissions.createFromRolePermissions(rolePermissions);
		return this;
	}

	public ReaderOptions forPermissions(Permissions perms) {
		this.permissions = perms;
		return this;
	}

	public ReaderOptions allowedStores(String... storeIds) {
		getPermissions().allowedStores(storeIds);
		return this;
	}

	public ReaderOptions addPermission(StoreAccessPermission p) {
		getPermissions().addPermission(p);
		return this;
	}

	@Override
	public String toString() {
		return "ReaderOptions [" + (permissions != null ? "permissions=" + permissions + ", " : "")
				+ "expandReferences=" + expandReferences + "]";
	}

}

/*
 * Holds writer settings on top of the permission set inherited from OptionsBase: whether
 * references are persisted, plus chainable ways to add store permissions. Every adder appends to
 * that inherited set, which cannot be replaced.
 */
package de.zalratia.platform.hn.pl.persistence.api;

import de.zalratia.platform.hn.pl.persistence.api.permission.Permissions;
import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission;
import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission.Access;

public class WriterOptions extends OptionsBase {

	/**
	 * Shared instance granting ANY with reference persistence off. Adders called on it append to
	 * the set every user of NONE sees.
	 */
	public static final WriterOptions NONE = new WriterOptions() {
		{
			addPermission(StoreAccessPermission.ANY);
			doPersistReferences(false);
		}
	};

	private boolean persistReferences;

	public boolean isPersistReferences() {
		return this.persistReferences;
	}

	public WriterOptions doPersistReferences(boolean doit) {
		this.persistReferences = doit;
		return this;
	}

	public WriterOptions allowedStores(String... storeIds) {
		getPermissions().allowedStores(storeIds);
		return this;
	}

	public WriterOptions addPermission(String storeId, Access... accesses) {
		getPermissions().addPermission(storeId, accesses);
		return this;
	}

	public WriterOptions addPermission(StoreAccessPermission p) {
		getPermissions().addPermission(p);
		return this;
	}

	/**
	 * Copies each entry of perms into this set in iteration order. Entries already present are not
	 * merged, so duplicates are kept.
	 */
	public WriterOptions addPermissions(Permissions perms) {
		for (StoreAccessPermission p : perms.getPermissions()) {
			addPermission(p);
		}
		return this;
	}

	/**
	 * Shows only persistReferences, not permissions.
	 */
	@Override
	public String toString() {
		return "WriterOptions [persistReferences=" + persistReferences + "]";
	}

}

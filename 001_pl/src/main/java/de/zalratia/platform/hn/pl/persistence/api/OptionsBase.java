/*
 * Gives each subclass one Permissions object, created empty and never replaced, so all changes go
 * into that set.
 */
package de.zalratia.platform.hn.pl.persistence.api;

import de.zalratia.platform.hn.pl.persistence.api.permission.Permissions;

public class OptionsBase {

	private final Permissions permissions = new Permissions();

	public OptionsBase() {
	}

	public Permissions getPermissions() {
		return permissions;
	}

}

/*
 * Stand-in for the configuration library de.dfki.sds.config, which no registry serves:
 * only the members that Back end calls.
 */
package de.dfki.sds.config;

import de.dfki.sds.config.reader.ConfigReader;

import java.util.Optional;

/**
 * Configuration values of one module: a JVM system property of the key's name wins over the
 * module's default.
 */
public class ConfigApi {

	private final ConfigReader moduleDefaults;

	public ConfigApi(ConfigReader moduleDefaults) {
		this.moduleDefaults = moduleDefaults;
	}

	public Optional<String> getOptString(String key) {
		String value = System.getProperty(key);
		if (value != null) {
			return Optional.of(value);
		}
		return moduleDefaults.getOptString(key);
	}
}

/*
 * Stand-in for the configuration library de.dfki.sds.config, which no registry serves:
 * only the members that Back end calls.
 */
package de.dfki.sds.config;

import de.dfki.sds.config.spi.AutoConfigModule;

import java.util.ServiceLoader;

/**
 * Finds configuration modules through java.util.ServiceLoader.
 */
public class ConfigSetup {

	public static ConfigApi getConfig(String moduleId) {
		for (AutoConfigModule module : ServiceLoader.load(AutoConfigModule.class)) {
			if (moduleId.equals(module.getId())) {
				return new ConfigApi(module.getReaderForModuleDefaults());
			}
		}
		throw new IllegalStateException("No configuration module with id '" + moduleId + "'");
	}
}

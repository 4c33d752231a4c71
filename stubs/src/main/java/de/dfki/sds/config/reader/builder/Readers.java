/*
 * Stand-in for the configuration library de.dfki.sds.config, which no registry serves:
 * only the members that Back end calls.
 */
package de.dfki.sds.config.reader.builder;

import de.dfki.sds.config.reader.ConfigReader;

/**
 * Builds readers for configuration resources.
 */
public class Readers {

	/**
	 * The reader class needs a public constructor that takes the classpath resource name.
	 */
	public static Builder fromClasspath(Class<? extends ConfigReader> readerClass, String resource) {
		return new Builder(readerClass, resource);
	}

	public static class Builder {
		private final Class<? extends ConfigReader> readerClass;
		private final String resource;
		private String moduleId;

		Builder(Class<? extends ConfigReader> readerClass, String resource) {
			this.readerClass = readerClass;
			this.resource = resource;
		}

		public Builder asModule(String moduleId) {
			this.moduleId = moduleId;
			return this;
		}

		public ConfigReader build() {
			try {
				return readerClass.getConstructor(String.class).newInstance(resource);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot read configuration of module '" + moduleId + "' from " + resource, e);
			}
		}
	}
}

/*
 * Stand-in for the configuration library de.dfki.sds.config, which no registry serves:
 * only the members that Back end calls.
 */
package de.dfki.sds.config.spi;

import de.dfki.sds.config.reader.ConfigReader;

/**
 * A configuration module found through java.util.ServiceLoader, with its id and the reader of
 * its default values.
 */
public interface AutoConfigModule {

	String getId();

	ConfigReader getReaderForModuleDefaults();
}

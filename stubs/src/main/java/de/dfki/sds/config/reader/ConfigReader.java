/*
 * Stand-in for the configuration library de.dfki.sds.config, which no registry serves:
 * only the members that Back end calls.
 */
package de.dfki.sds.config.reader;

import java.util.Optional;

/**
 * Source of configuration values.
 */
public interface ConfigReader {

	Optional<String> getOptString(String key);
}

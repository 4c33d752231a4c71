/*
 * Stand-in for the configuration library de.dfki.sds.config, which no registry serves:
 * only the members that Back end calls.
 */
package de.dfki.sds.config.reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

/**
 * Reads a properties file from the classpath.
 */
public class PropertiesConfigReader implements ConfigReader {

	private final Properties properties = new Properties();

	public PropertiesConfigReader(String classpathResource) throws IOException {
		try (InputStream in = PropertiesConfigReader.class.getClassLoader().getResourceAsStream(classpathResource)) {
			if (in == null) {
				throw new IOException("Classpath resource '" + classpathResource + "' not found");
			}
			properties.load(in);
		}
	}

	@Override
	public Optional<String> getOptString(String key) {
		return Optional.ofNullable(properties.getProperty(key));
	}
}

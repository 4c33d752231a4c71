/*
 * Registers the protobuf2mongo configuration module. Its defaults are read from a properties file
 * on the classpath, and its settings are read through CONFIG using the property names in Key.
 */
package de.zalratia.platform.hn.pl.persistence.impl;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigSetup;
import de.dfki.sds.config.reader.ConfigReader;
import de.dfki.sds.config.reader.PropertiesConfigReader;
import de.dfki.sds.config.reader.builder.Readers;
import de.dfki.sds.config.spi.AutoConfigModule;

public class Protobuf2MongoConfigModule implements AutoConfigModule
{
	public final static String MODULE_ID = "protobuf2mongo";

	
  @Override
  public String getId()
  {
    return MODULE_ID;
  }


  @Override
  public ConfigReader getReaderForModuleDefaults()
  {
    // With MODULE_ID this path resolves to config/default/protobuf2mongo.cfg.
    return Readers.fromClasspath(PropertiesConfigReader.class, "config/default/" + MODULE_ID + ".cfg")
            .asModule(MODULE_ID)
            .build();
  }
  
  /**
   * Fetched once when the class loads, using the same module id that getId returns.
   */
  public final static ConfigApi CONFIG = ConfigSetup.getConfig(MODULE_ID);
  
  
  public interface Key
  {
  	public static final String MONGODB_HOST = "mongodb.host";
  	public static final String MONGODB_PORT = "mongodb.port";
  	public static final String MONGODB_DEFAULT_DB = "mongodb.default_db";
  }
  
}

/*
 * Gives storelet setup code access to the storelet and its provider.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

public interface InitializationContext
{

  MongoStorelet<?, ?> getStorelet();

  StoreletProvider getStoreletProvider();

}

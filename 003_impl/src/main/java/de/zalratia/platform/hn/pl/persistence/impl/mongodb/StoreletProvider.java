package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

import com.google.protobuf.Message;

/**
 * Provides {@link MongoStorelet}s based on database and collection name
 */
public interface StoreletProvider {

	/**
	 * @return The Name of the default database.
	 */
	String getDefaultDatabaseName();
	
	/**
	 * Returns a {@link MongoStorelet} for a given database name and collection name.
	 * 
	 * @param dbName
	 * @param collectionName
	 * @return
	 */
	MongoStorelet<? extends Message, ? extends Message> getStoreletFor(String dbName, String collectionName) throws Exception;

	/**
	 * Returns a {@link MongoStorelet} with the given ID.
	 *   
	 * @param id
	 * @return
	 */
	MongoStorelet<? extends Message, ? extends Message> getStoreletById(String id) throws Exception;

	/**
	 * Returns a {@link MongoStorelet} for a given collection in the default database.
	 *   
	 * @param collectionName
	 * @return
	 */
	default MongoStorelet<? extends Message, ? extends Message> getStoreletFor(String collectionName) throws Exception {
		// Uses the current default name; a null default is passed through as the database name.
		return getStoreletFor(getDefaultDatabaseName(), collectionName);
	}

}

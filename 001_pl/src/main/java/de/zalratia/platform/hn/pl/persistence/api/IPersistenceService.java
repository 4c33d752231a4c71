/*
 * Declares how callers obtain an OdilDocumentStoreApi: by store name alone, by database and store
 * name, or by id, and exposes the default database name.
 */
package de.zalratia.platform.hn.pl.persistence.api;

public interface IPersistenceService {
	public String getDefaultDatabaseName();

	public OdilDocumentStoreApi getStoreFor(String storeName) throws Exception;

	public OdilDocumentStoreApi getStoreById(String id) throws Exception;

	public OdilDocumentStoreApi getStoreFor(String dbname, String storeName) throws Exception;

}

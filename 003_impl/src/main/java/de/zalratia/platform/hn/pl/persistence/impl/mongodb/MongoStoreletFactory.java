/*
 * Creates storelets for the collections it matches, either by database and collection name or
 * through a wildcard pattern, and keeps a reference to its parent StoreletProvider.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

import com.google.protobuf.Message;

public interface MongoStoreletFactory<PROTOBUF_TYPE extends Message, CONTAINER_TYPE extends Message>
{

  default StoreletInitializer getStorletInitalizer()
  {
    // The default initializer leaves the storelet unchanged.
    return storelet -> {
    };
  }

  String getId();

  /**
   * Sets the parent StoreletProvider.
   */
  void setStoreletProvider(StoreletProvider storeletRegistry);

  /**
   * Returns the parent/associated StoreletProvider.
   */
  StoreletProvider getStoreletProvider();

  boolean matchesCollection(String dbName, String collectionName);

  boolean hasWildcardPattern();

  MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> createStorelet(String dbName, String collectionName) throws Exception;

  MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> createStorelet(String collectionName) throws Exception;

  /**
   * OdilDocumentStore.createFrom calls this overload and initializes the result itself.
   */
  MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> createStorelet() throws Exception;

}

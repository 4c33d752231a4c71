/*
 * Hands out document stores, looked up either by database and collection name or by store id, by
 * asking a StoreletProvider for the matching storelet and wrapping it. Wrappers are cached by
 * storelet id in a concurrent map, so lookups that resolve to storelets with the same id share one
 * store. The provider must be set through setStoreletRegistry before any lookup, because every
 * lookup calls methods on it.
 */
package de.zalratia.platform.hn.pl.persistence.impl;

import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.api.IPersistenceService;
import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStorelet;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.StoreletProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdilDocumentStoreProvider implements IPersistenceService
{

  private static Logger logger = LoggerFactory.getLogger(OdilDocumentStoreProvider.class);

  private StoreletProvider         storeletProvider;

  protected StoreletProvider getStoreletProvider()
  {
    return storeletProvider;
  }

  public void setStoreletRegistry(StoreletProvider storeletRegistry)
  {
    this.storeletProvider = storeletRegistry;
  }


  /**
   * Keyed by storelet id; ConcurrentHashMap rejects null keys, so a storelet whose id is null
   * makes computeIfAbsent throw a NullPointerException.
   */
  private Map<String, OdilDocumentStoreApi> documentStoreCache = new ConcurrentHashMap<String, OdilDocumentStoreApi>();


  protected Map<String, OdilDocumentStoreApi> getDocumentStoreCache()
  {
    return documentStoreCache;
  }

  @Override
  public String getDefaultDatabaseName()
  {
    return getStoreletProvider().getDefaultDatabaseName();
  }

  @Override
  public OdilDocumentStoreApi getStoreFor(String collectionName) throws Exception
  {
    // Uses the same default database name that getDefaultDatabaseName reports.
    return getStoreFor(getStoreletProvider().getDefaultDatabaseName(), collectionName);
  }


  @Override
  public OdilDocumentStoreApi getStoreFor(String dbName, String collectionName) throws Exception
  {
    MongoStorelet<? extends Message, ? extends Message> storelet = getStoreletProvider().getStoreletFor(dbName, collectionName);

    // A missing storelet is logged and then turned into a checked Exception, so callers never
    // receive null.
    if (storelet == null) {
      logger.error("No OdilDocumentStore configured for db={} and collection={}. Throwing exception ...", dbName, collectionName);
      throw new Exception("No support for collection '" + collectionName + "' in database '" + dbName + "'");
    }

    OdilDocumentStoreApi store = createOdilDocumentStore(storelet);

    return store;
  }


  @Override
  public OdilDocumentStoreApi getStoreById(String storeId) throws Exception
  {
    MongoStorelet<? extends Message, ? extends Message> storelet = getStoreletProvider().getStoreletById(storeId);

    if (storelet == null) {
      logger.error("No OdilDocumentStore configured for id={}. Throwing exception ...", storeId);
      throw new Exception("No support for ID '" + storeId + "'");
    }

    OdilDocumentStoreApi store = createOdilDocumentStore(storelet);

    return store;
  }


  protected OdilDocumentStoreApi createOdilDocumentStore(MongoStorelet<? extends Message, ? extends Message> storelet)
  {
    // computeIfAbsent builds at most one wrapper per id; if a later storelet has the same id, the
    // cached wrapper around the first storelet is returned and the later storelet is not wrapped.
    return getDocumentStoreCache().computeIfAbsent(storelet.getId(), id -> new OdilDocumentStore(storelet));
  }


  @Override
  public String toString()
  {
    return "OdilDocumentStoreProvider [storeletRegistry=" + storeletProvider + "]";
  }


}

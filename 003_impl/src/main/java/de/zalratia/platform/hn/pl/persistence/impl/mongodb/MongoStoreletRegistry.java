package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.impl.Protobuf2MongoConfigModule;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link StoreletProvider} that 
 * registers {@link MongoStorelet}s.
 * Note that a {@link MongoStorelet} is supposed to be dedicated to
 * a single MongoDB collection.
 * 
 */
public class MongoStoreletRegistry implements StoreletProvider {

	private static Logger logger = LoggerFactory.getLogger(MongoStoreletRegistry.class);

	/** Server name of the database server */
	private String databaseServer;
	/** The port of the database server */
	private String databasePort;
	
	/** The default database to use. */
	private String defaultDatabaseName;
	
	/**
	 * Null dbName yields a key starting with "null.". Entries are added only after initialize
	 * succeeds.
	 */
	private Map<String, MongoStorelet<? extends Message, ? extends Message>> storeletRegistry; // key = "db.collection"
	
	private Collection<MongoStoreletFactory<? extends Message, ? extends Message>> storeletFactoryRegistry;
	
	public MongoStoreletRegistry() {
		// Missing settings fall back to localhost, 27017 and "docs".
		this.databaseServer = Protobuf2MongoConfigModule.CONFIG.getOptString(Protobuf2MongoConfigModule.Key.MONGODB_HOST).orElse("localhost");
		this.databasePort = Protobuf2MongoConfigModule.CONFIG.getOptString(Protobuf2MongoConfigModule.Key.MONGODB_PORT).orElse("27017");
		this.defaultDatabaseName = Protobuf2MongoConfigModule.CONFIG.getOptString(Protobuf2MongoConfigModule.Key.MONGODB_DEFAULT_DB).orElse("docs");
		
		// Besides the map's own thread safety, lookup-and-create runs under a lock on this map so
		// two callers cannot create the same storelet twice.
		this.storeletRegistry = new ConcurrentHashMap<>();
		this.storeletFactoryRegistry = Collections.synchronizedList(new LinkedList<>());
	}
	
	/**
	 * @return The databaseServer (host name)
	 */
	public String getDatabaseServer() {
		return databaseServer;
	}

	/**
	 * Setter for the database server name
	 * @param databaseServer
	 */
	public void setDatabaseServer(String databaseServer) {
		this.databaseServer = databaseServer;
	}

	/**
	 * @return The database port
	 */
	public String getDatabasePort() {
		return databasePort;
	}

	/**
	 * Setter for the database port 
	 * @param databasePort
	 */
	public void setDatabasePort(String databasePort) {
		this.databasePort = databasePort;
	}
	
	/**
	 * @return The defaultDatabaseName associated with this bean.
	 */
	@Override
	public String getDefaultDatabaseName() {
		return defaultDatabaseName;
	}
	
	/**
	 * Sets the default database name.
	 * @param defaultDatabaseName
	 */
	public void setDefaultDatabaseName(String defaultDatabaseName) {
		Objects.requireNonNull(defaultDatabaseName, "defaultDatabaseName must not be null");
		this.defaultDatabaseName = defaultDatabaseName;
	}

	/**
	 * Initialize this storelet registry. 
	 * No additional storelets are created other than those contained in the 
	 * storelet map.
	 */
	public void initialize() throws Exception {
		logger.info("Initializing {}", this);
	}
	
	/**
	 * Disposes all registered storelets and clears the registry.
	 */
	public void shutdown() {
		// All storelets are disposed before the map is cleared; forEach holds the map lock
		// meanwhile.
		forEach(storelet -> {
			storelet.dispose();
		});

		synchronized(getStoreletRegistry()) {
			getStoreletRegistry().clear();
		}
	}

	/**
	 * @return The storeletRegistry
	 */
	protected Map<String, MongoStorelet<? extends Message, ? extends Message>> getStoreletRegistry() {
		return storeletRegistry;
	}

	/**
	 * @return The storeletFactoryRegistry
	 */
	public Collection<MongoStoreletFactory<? extends Message, ? extends Message>> getStoreletFactoryRegistry() {
		return storeletFactoryRegistry;
	}

	/**
	 * Helper function for creating a registry key for database name and
	 * collection name.
	 * @param dbName
	 * @param collectionName
	 * @return
	 */
	protected String makeKey(String dbName, String collectionName) {
		
		// A database name holds no ".", so no two pairs share a key.
		return dbName + "." + collectionName;
	}

	/**
	 * Each element must be a MongoStoreletFactory or a ClassCastException is thrown; earlier
	 * elements stay registered. Order sets match priority.
	 */
	public void setStoreletFactories(Object... factories) {
		for (Object raw : factories) {
			MongoStoreletFactory<?, ?> factory = (MongoStoreletFactory<?, ?>)raw;
			addStoreletFactory(factory);
		}
		
	}
	
	public void addStoreletFactory(MongoStoreletFactory<?, ?> factory) {
		// Set before the add, so the factory can resolve its default database as soon as it is
		// reachable.
		factory.setStoreletProvider(this);
		getStoreletFactoryRegistry().add(factory);
	}

	/**
	 * Adds the storelet to the {@link #storeletRegistry}
	 * @param storelet
	 */
	protected void addStorelet(MongoStorelet<?, ?> storelet) {
		String dbName = storelet.getDatabaseName();
		String collectionName = storelet.getCollectionName();
		
		// Replaces any storelet already stored under the same key.
		getStoreletRegistry().put(makeKey(dbName, collectionName), storelet);
	}

	@Override
	public MongoStorelet<? extends Message, ? extends Message> getStoreletFor(String dbName, String collectionName) throws Exception {
		synchronized(getStoreletRegistry()) {
			MongoStorelet<?, ?> storelet = getStoreletRegistry().get(makeKey(dbName, collectionName));
			if (storelet != null) {
				return storelet;
			}
			
			// Otherwise: Try to create one from the factories
			for (MongoStoreletFactory<?, ?> factory : getStoreletFactoryRegistry()) {
				// The first matching factory in registration order wins. If none matches, null is
				// returned.
				if (factory.matchesCollection(dbName, collectionName)) {
					storelet = factory.createStorelet(dbName, collectionName);
					storelet.setDatabaseServer(getDatabaseServer());
					storelet.setDatabasePort(getDatabasePort());
					// Runs before addStorelet, so a storelet whose initialization fails is not
					// cached and is created again on the next call.
					storelet.initialize();  // throws exceptions
					addStorelet(storelet);
					break;
				}
			}
			return storelet;
		}
	}
	
	@Override
	public MongoStorelet<? extends Message, ? extends Message> getStoreletById(String id) throws Exception {
		Objects.requireNonNull(id, "id must not be null");
		synchronized(getStoreletRegistry()) {
			
			// look in created storelets first
			for (MongoStorelet<? extends Message, ? extends Message> storelet : getStoreletRegistry().values()) {
				if (id.equals(storelet.getId())) {
					return storelet;
				}
			}
			
			// not found, so try to create one via factories.
			for (MongoStoreletFactory<?, ?> factory : getStoreletFactoryRegistry()) {
				String factoryId = factory.getId();
				// Only the first factory with this id is used; a factory with a pattern makes
				// createStorelet throw.
				if (id.equals(factoryId)) {
					MongoStorelet<?, ?> createdStorelet = factory.createStorelet();
					createdStorelet.setDatabaseServer(getDatabaseServer());
					createdStorelet.setDatabasePort(getDatabasePort());
					createdStorelet.initialize();
					addStorelet(createdStorelet);
					return createdStorelet;
				}
			}
		}
		
		throw new Exception("Could not find a storelet with ID '" + id + "' in the registry");
	}
	
	/**
	 * Executes a consumer on each of the registered storelets.
	 * Internal structures are synchronized. 
	 * @param c
	 */
	public void forEach(Consumer<MongoStorelet<? extends Message,? extends Message>> c) {
		synchronized (getStoreletRegistry()) {
			getStoreletRegistry().values().forEach(c);
		}
	}

	@Override
	public String toString() {
		return "MongoStoreletRegistry ["
				+ (databaseServer != null ? "databaseServer=" + databaseServer + ", " : "")
				+ (databasePort != null ? "databasePort=" + databasePort + ", " : "")
				+ (defaultDatabaseName != null ? "defaultDatabaseName=" + defaultDatabaseName + ", " : "")
				+ (storeletRegistry != null ? "storeletRegistry=" + storeletRegistry + ", " : "")
				+ (storeletFactoryRegistry != null ? "storeletFactoryRegistry=" + storeletFactoryRegistry : "") + "]";
	}
}

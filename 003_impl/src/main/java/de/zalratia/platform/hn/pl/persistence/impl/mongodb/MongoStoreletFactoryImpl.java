/*
 * Creates MongoStorelet instances for collections whose names fully match a regular expression,
 * within one database that is either fixed at construction or taken from the attached
 * StoreletProvider's default. A provider attaches itself through setStoreletProvider, then calls
 * matchesCollection and createStorelet(dbName, collectionName). The no-argument createStorelet
 * works only for patterns without "*", "?" and ".", and it uses the pattern text as the collection
 * name. Each storelet gets a StoreletConfig built from this factory's types, id field and FIQL
 * operators. Its initialize override runs the base initialization, then passes an
 * InitializationContext holding the provider and the storelet to the consumer from
 * getStorletInitalizer.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.query.SupportedOps;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation for {@link MongoStoreletFactory}
 * @param <PROTOBUF_TYPE>
 * @param <CONTAINER_TYPE>
 */
public class MongoStoreletFactoryImpl<
	PROTOBUF_TYPE extends Message, 
	CONTAINER_TYPE extends Message>

implements MongoStoreletFactory<PROTOBUF_TYPE, CONTAINER_TYPE> {

	private static Logger logger = LoggerFactory.getLogger(MongoStoreletFactoryImpl.class);
	
	private final String id;
	private final String databaseName;
	/**
	 * Compiled once in the constructor; matching always requires the whole collection name to
	 * match, because Matcher.matches is used.
	 */
	private final Pattern collectionPattern;
	private final Class<PROTOBUF_TYPE> protobufType;
	private final Class<CONTAINER_TYPE> containerType;
	private final FieldDescriptor userDefinedId;
	
	/**
	 * Null until a provider attaches itself; while it is null and databaseName is null,
	 * getDatabaseName returns null.
	 */
	private StoreletProvider storeletProvider;
	private SupportedOps supportedFiqlOps;

	/**
	 * Constructor using the default database name and with no user defined id.
	 * @param collectionPattern
	 * @param cls
	 * @param containerType
	 */
	public MongoStoreletFactoryImpl(String collectionPattern, Class<PROTOBUF_TYPE> cls, Class<CONTAINER_TYPE> containerType) {
		// The id stays null, so a lookup by id never selects this factory.
		this(null, null, collectionPattern, cls, containerType, null);
	}
	
	public MongoStoreletFactoryImpl(String databaseName, String collectionPattern, Class<PROTOBUF_TYPE> cls, Class<CONTAINER_TYPE> containerType) {
		this(null, databaseName, collectionPattern, cls, containerType, null);
	}

	public MongoStoreletFactoryImpl(String databaseName, String collectionPattern, Class<PROTOBUF_TYPE> cls, Class<CONTAINER_TYPE> containerType, FieldDescriptor userDefinedId) {
		this(null, databaseName, collectionPattern, cls, containerType, userDefinedId);
	}
	
	public MongoStoreletFactoryImpl(String id, String databaseName, String collectionPattern, Class<PROTOBUF_TYPE> cls, Class<CONTAINER_TYPE> containerType) {
		this(id, databaseName, collectionPattern, cls, containerType, null);
	}
	
	public MongoStoreletFactoryImpl(String id, String databaseName, String collectionPattern, Class<PROTOBUF_TYPE> cls, Class<CONTAINER_TYPE> containerType, FieldDescriptor userDefinedId) {
		this(id, databaseName, collectionPattern, cls, containerType, userDefinedId, SupportedOps.defaults());
	}
	
	public MongoStoreletFactoryImpl(String id, String databaseName, String collectionPattern, Class<PROTOBUF_TYPE> cls, Class<CONTAINER_TYPE> containerType, FieldDescriptor userDefinedId, SupportedOps supportedOps) {
		Objects.requireNonNull(collectionPattern, "collectionPattern must not be null");
		Objects.requireNonNull(cls, "protobufType must not be null");
		Objects.requireNonNull(containerType, "containerType must not be null");
		Objects.requireNonNull(supportedOps, "supportedOps must not be null");
		
		this.id = id;
		this.databaseName= databaseName;
		// An invalid regular expression fails here with a PatternSyntaxException rather than later
		// during matching.
		this.collectionPattern = Pattern.compile(collectionPattern);
		this.protobufType = cls;
		this.containerType = containerType;
		this.userDefinedId = userDefinedId;
		this.supportedFiqlOps = supportedOps;
	}

	@Override
	public StoreletProvider getStoreletProvider() {
		return storeletProvider;
	}
	
	@Override
	public void setStoreletProvider(StoreletProvider provider) {
		this.storeletProvider = provider;
	}
	
	@Override
	public String getId() {
		return id;
	}

	public String getDatabaseName() {
		// A null databaseName means the provider's default, read on every call, so the result
		// follows later changes to that default.
		if (this.databaseName == null) {
			// delegate for default
			return getDefaultDatabaseName();
		} else {
			return this.databaseName;
		}
	}
	
	public String getDefaultDatabaseName() {
		if (getStoreletProvider() == null) {
			return null;
		} else {
			return getStoreletProvider().getDefaultDatabaseName();
		}
	}

	@Override
	public boolean matchesCollection(String dbName, String collectionName) {
		// A null dbName skips the database check; for example, createStorelet(null, "users") only
		// tests "users" against the pattern.
		if (dbName != null) {
			if (!dbName.equals(getDatabaseName())) {
				return false;
			}
		}
		Matcher matcher = collectionPattern.matcher(collectionName);
		boolean result = matcher.matches();
		return result;
	}

	@Override
	public boolean hasWildcardPattern() {
		String patternStr = collectionPattern.pattern();
		// Any "." counts, so a pattern such as "orders.v2" is treated as a wildcard even though it
		// names one collection, while "orders" is not.
		boolean isPattern = patternStr.contains("*") ||
				patternStr.contains("?") ||
				patternStr.contains(".");
		return isPattern;
	}

	@Override
	public MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> createStorelet() throws Exception {
		String patternStr = collectionPattern.pattern();
		if (hasWildcardPattern()) {
			throw new Exception("Convenience storelet creation not allowed for collection pattern " + patternStr);
		}
		
		// Passes a null database so that only the pattern text, used here as the collection name,
		// is checked against the pattern.
		return createStorelet(null, patternStr);
	}

	@Override
	public MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> createStorelet(String collectionName) throws Exception {
		// Matching uses this factory's databaseName, or the provider's default when none is set.
		return createStorelet(getDatabaseName(), collectionName);
	}
	
	protected SupportedOps getSupportedFiqlOps() {
		return this.supportedFiqlOps;
	}
	
	@Override
	public MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> createStorelet(String dbName, String collectionName) throws Exception {
		logger.info("Trying to create storelet for (db: {}, collection: {})", dbName, collectionName);
		// The match is checked before any instance is built, so a name that does not fit never
		// yields a storelet.
		if (!matchesCollection(dbName, collectionName)) {
			throw new Exception("Collection name does not fit pattern '" + collectionPattern + "'");
		}
		
		MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> storelet = createStoreletInstance(collectionName);
		
		// Set the ID, if possible (we have no wildcard in the pattern)
		if (!hasWildcardPattern()) {
			storelet.setId(getId());
		} else {
			// otherwise the concrete storelet does not have an ID.
			storelet.setId(null);
		}
		
		return storelet;
	}
	
	/**
	 * To be overridden. Should handle the creation of a storelet instance.
	 * @param collectionName
	 * @return
	 */
	protected MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> createStoreletInstance(String collectionName) {
		// The database comes from getDatabaseName(), not from the dbName given to createStorelet;
		// both agree whenever matchesCollection has accepted a non-null dbName.
		StoreletConfig<PROTOBUF_TYPE, CONTAINER_TYPE> storeletConfig = new StoreletConfig<>(getDatabaseName(), collectionName, protobufType, containerType, userDefinedId, getSupportedFiqlOps());
		// Captured now, so the initialization context reports the provider attached at creation,
		// even if another one is set before initialize runs.
		StoreletProvider sp = getStoreletProvider();
		MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> s = new MongoStoreletImpl<PROTOBUF_TYPE, CONTAINER_TYPE>(storeletConfig) {
			@Override
			public void initialize() throws Exception {
				
				MongoStorelet<?, ?> thisStorelet = this;
				InitializationContext ctxt = new InitializationContext() {
					
					@Override
					public StoreletProvider getStoreletProvider() {
						return sp;
					}
					
					@Override
					public MongoStorelet<?, ?> getStorelet() {
						return thisStorelet;
					}
				};
				// The base initialization completes before the customizing initializer is called,
				// so the initializer sees the storelet after that step.
				super.initialize();
				
				// Call the customizing storelet initializer
				MongoStoreletFactoryImpl.this.getStorletInitalizer().accept(ctxt);
			}
		};
		
		return s;
	}
	
	@Override
	public String toString() {
		// collectionPattern, protobufType and containerType are non-null after construction, so
		// they always appear; the last field shown keeps its trailing ", " before the closing
		// bracket.
		return "MongoStoreletFactoryImpl ["
				+ (id != null ? "id=" + id + ", " : "")
				+ (databaseName != null ? "databaseName=" + databaseName + ", " : "")
				+ (collectionPattern != null ? "collectionPattern=" + collectionPattern + ", " : "")
				+ (protobufType != null ? "protobufType=" + protobufType + ", " : "")
				+ (containerType != null ? "containerType=" + containerType + ", " : "")
				+ (userDefinedId != null ? "userDefinedId=" + userDefinedId + ", " : "") + "]";
	}
	
}

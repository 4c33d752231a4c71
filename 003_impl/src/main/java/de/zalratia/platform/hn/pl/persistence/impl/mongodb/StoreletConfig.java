package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.query.SupportedOps;

/**
 * Defines a configuration for a {@link MongoStorelet}
 *
 * @param <PROTOBUF_TYPE>  Publicly accepted type
 * @param <CONTAINER_TYPE> Publicly accepted type for the resource
 *                         in the case of an array containing
 *                         several <code>PROTOBUF_TYPE</code>
 *                         s.
 */
public class StoreletConfig<PROTOBUF_TYPE extends Message, CONTAINER_TYPE extends Message> {
  
  /**
   * All fields are final and set only in the constructor; none except the supported operators is
   * checked for null.
   */
  private final String database;
  private final String collection;
  private final Class<PROTOBUF_TYPE> cls;
  private final Class<CONTAINER_TYPE> containerType;
  private final FieldDescriptor userDefinedId;
  private final SupportedOps supportedFiqlOperators;
  
  
  /**
   * Simple constructor
   *
   * @param database
   * @param collection
   * @param cls
   * @param containerType
   */
  public StoreletConfig(String database, String collection,
                        Class<PROTOBUF_TYPE> cls,
                        Class<CONTAINER_TYPE> containerType) {
    // No user-defined id and default FIQL operators.
    this(database, collection, cls, containerType, null);
  }
  
  /**
   * Constructor including user-defined id field descriptor
   *
   * @param database
   * @param collection
   * @param cls
   * @param containerType
   * @param userDefinedId
   */
  public StoreletConfig(String database, String collection,
                        Class<PROTOBUF_TYPE> cls,
                        Class<CONTAINER_TYPE> containerType,
                        FieldDescriptor userDefinedId) {
    // Passing null selects default FIQL operators.
    this(database, collection, cls, containerType, userDefinedId, null);
  }
  
  /**
   * Constructor including user defined id field descriptor and a {@link SupportedOps} object that
   * defines the supported field comparison operators. If <code>null</code> is specified, defaults
   * will be used.
   *
   * @param database
   * @param collection
   * @param cls
   * @param containerType
   * @param userDefinedId
   * @param supportedOps  Supported FIQL operators (<code>null</code> leads to defaults)
   */
  public StoreletConfig(String database, String collection,
                        Class<PROTOBUF_TYPE> cls,
                        Class<CONTAINER_TYPE> containerType,
                        FieldDescriptor userDefinedId,
                        SupportedOps supportedOps) {
    // Database and collection are stored as given. The factory passes its resolved database name,
    // which may be null.
    super();
    
    this.database = database;
    this.collection = collection;
    this.cls = cls;
    this.containerType = containerType;
    this.userDefinedId = userDefinedId;
    // Null means defaults, so getSupportedFiqlOperators never returns null.
    this.supportedFiqlOperators = supportedOps == null ? SupportedOps.defaults() : supportedOps;
  }

//---------------------------------------------------------------------	
  /**
   * @return the database
   */
  public String getDatabase() {
    return database;
  }

//---------------------------------------------------------------------	
  /**
   * @return the collection
   */
  public String getCollection() {
    return collection;
  }

//---------------------------------------------------------------------	
  /**
   * @return the cls
   */
  public Class<PROTOBUF_TYPE> getMessageCls() {
    // The single message type stored in the collection; the container type holds several of them.
    return cls;
  }

//---------------------------------------------------------------------	
  /**
   * @return the containerType
   */
  public Class<CONTAINER_TYPE> getContainerType() {
    return containerType;
  }

//---------------------------------------------------------------------	
  /**
   * @return the userDefinedId
   */
  public FieldDescriptor getUserDefinedId() {
    return userDefinedId;
  }

//---------------------------------------------------------------------	

  /**
   * @return the set of supported FIQL operators
   */
  public SupportedOps getSupportedFiqlOperators() {
    return supportedFiqlOperators;
  }

}

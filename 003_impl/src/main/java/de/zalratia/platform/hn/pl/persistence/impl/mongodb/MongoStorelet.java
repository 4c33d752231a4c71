/*
 * Declares a storelet: the binding of one MongoDB database and collection to a protobuf message
 * type, its container type and its id field. Callers set the server, call initialize before use
 * and call dispose when done. Readers and writers are created from it for given options. Documents
 * that are read come back as an iterator, which createContainerMessageFrom packs into one
 * container message. Deletes, drops, index setup and id references to other storelets are called
 * on the storelet itself, not on its readers or writers.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.api.QueryOptions;
import de.zalratia.platform.hn.pl.persistence.api.ReaderOptions;
import de.zalratia.platform.hn.pl.persistence.api.WriterOptions;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.index.IndexDef;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.query.OptionsTranslator;

import java.util.Iterator;

import org.bson.conversions.Bson;

public interface MongoStorelet<PROTOBUF_TYPE extends Message, CONTAINER_TYPE extends Message>
{

  /**
   * Null values to pass as the projection or sort argument of Reader methods when none is wanted.
   */
  static final Bson NO_PROJECTION = null;
  static final Bson NO_SORTING = null;


  void setDatabaseServer(String host);

  void setDatabasePort(String port);

  String getId();

  void setId(String id);

  String getDatabaseName();

  String getCollectionName();

  Class<PROTOBUF_TYPE> getTypeClass();

  Class<CONTAINER_TYPE> getContainerTypeClass();

  Descriptors.Descriptor getMessageDescriptor();

  String getIdAttributeName();

  Descriptors.FieldDescriptor getIdAttrDescriptor();

  void initialize() throws Exception;

  void dispose();

  void ensureIndex(IndexDef indexDef);

  void addIdReference(MongoStorelet<?,?> referenceTo) throws Exception;

  void addReverseIdReference(MongoStorelet<?,?> referenceTo) throws Exception;

  /**
   * The grouped flag tells whether the iterator holds groupBy results; OdilDocumentStore passes
   * true after groupBy and false after queries.
   */
  CONTAINER_TYPE createContainerMessageFrom(Iterator<? extends Message> documents, boolean grouped);

  Reader<PROTOBUF_TYPE> createReader(ReaderOptions options);

  Writer<PROTOBUF_TYPE> createWriter(WriterOptions options);

  void updateDocument(PROTOBUF_TYPE protobufDocument) throws Exception;

  void dropCollection();

  void deleteAll() throws Exception;

  boolean deleteDocumentsById(String id) throws Exception;

  /**
   * Unlike deleteDocumentsById, which returns a boolean, this returns a count as a long.
   */
  long deleteDocumentsMatchingQuery(Bson mongoDbQuery) throws Exception;




  /**
   * Queries take either prebuilt Bson or a FIQL string with QueryOptions. parseFiqlQuery and
   * getOptionsTranslator let callers build the Bson parts themselves, as OdilDocumentStore does.
   */
  public interface Reader<PROTOBUF_TYPE>
  {

    Iterator<PROTOBUF_TYPE> findAllDocuments() throws Exception;

    PROTOBUF_TYPE findDocumentById(String id) throws Exception;

    PROTOBUF_TYPE findDocumentById(String id, Bson mongoDbProjections, Bson mongoDbSorts) throws Exception;

    Iterator<PROTOBUF_TYPE> findDocumentsByIds(Iterable<String> ids) throws Exception;

    Iterator<PROTOBUF_TYPE> findDocumentsByIds(Iterable<String> ids, Bson mongoDbProjections, Bson mongoDbSorts) throws Exception;

    Iterator<PROTOBUF_TYPE> findDocumentsByQuery(Bson mongoDbQuery) throws Exception;

    Iterator<PROTOBUF_TYPE> findDocumentsByQuery(Bson mongoDbQuery, Bson mongoDbProjections, Bson mongoDbSorts) throws Exception;

    Iterator<PROTOBUF_TYPE> groupBy(String fieldName) throws Exception;



    Bson parseFiqlQuery(String fiqlQuery) throws Exception;

    OptionsTranslator getOptionsTranslator(QueryOptions queryOptions);

    Iterator<PROTOBUF_TYPE> findDocumentsByQuery(String fiqlQuery, QueryOptions queryOptions) throws Exception;

  }


  /**
   * Add methods accept typed messages, generic messages or serialized bytes; addAllDocuments takes
   * one serialized container holding several messages, and the two isAllowed checks report what
   * this writer may do.
   */
  public interface Writer<PROTOBUF_TYPE>
  {

    boolean isAllowedToCreate();

    boolean isAllowedToUpdate();

    PROTOBUF_TYPE addGenericDocument(byte[] protobufAsBytes) throws Exception;

    PROTOBUF_TYPE addGenericDocument(Message protobufMessage) throws Exception;

    PROTOBUF_TYPE addDocument(PROTOBUF_TYPE protobufMessage) throws Exception;

    Iterable<PROTOBUF_TYPE> addDocuments(Iterable<PROTOBUF_TYPE> protobufList) throws Exception;

    Iterable<PROTOBUF_TYPE> addAllDocuments(byte[] protobufContainerMessage) throws Exception;

  }


}

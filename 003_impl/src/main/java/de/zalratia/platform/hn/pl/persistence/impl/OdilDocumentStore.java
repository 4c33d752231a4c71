/*
 * Exposes one MongoDB collection, held by a single storelet, through the document store API for
 * protobuf messages. Each reader and writer created here builds its own storelet reader or writer
 * from the shared storelet when it is constructed. Its options are therefore fixed for its
 * lifetime, while the id set by usingId and the dispose call affect the one storelet they all
 * share. Queries turn a FIQL string into a Bson filter, options become projections and sorts, and
 * the storelet packs the resulting message iterator into one container message. Only createFrom
 * initializes the storelet; the constructor does not, and initialize() here does nothing.
 */
package de.zalratia.platform.hn.pl.persistence.impl;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.api.ProtobufReader;
import de.zalratia.platform.hn.pl.persistence.api.ProtobufWriter;
import de.zalratia.platform.hn.pl.persistence.api.QueryOptions;
import de.zalratia.platform.hn.pl.persistence.api.ReaderOptions;
import de.zalratia.platform.hn.pl.persistence.api.WriterOptions;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStorelet;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletFactory;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.query.OptionsTranslator;
import de.zalratia.platform.hn.pl.persistence.util.ProtobufLoggerUtils;

import java.util.Iterator;
import java.util.List;

import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdilDocumentStore implements OdilDocumentStoreApi
{

  private static Logger logger = LoggerFactory.getLogger(OdilDocumentStore.class);

  /**
   * Shared by every reader and writer created from this store; it is null only if null was passed
   * to the constructor.
   */
  private MongoStorelet<? extends Message, ? extends Message>       mongoStorelet;

  /**
   * Builds the storelet through the factory's no-argument method and initializes it before
   * wrapping, so an exception from initialize is thrown here and no store is returned.
   */
  public static <DATA extends Message, CONTAINER extends Message> OdilDocumentStoreApi createFrom(MongoStoreletFactory<DATA, CONTAINER> f) throws Exception
  {
    MongoStorelet<DATA, CONTAINER> storelet = f.createStorelet();
    storelet.initialize();

    return new OdilDocumentStore(storelet);
  }

  public OdilDocumentStore(MongoStorelet<? extends Message, ? extends Message> protobufMongoStorelet)
  {
    this.mongoStorelet = protobufMongoStorelet;
  }

  public MongoStorelet<? extends Message, ? extends Message> getMongoStorelet()
  {
    return mongoStorelet;
  }

  @Override
  public void initialize()
  {
  }

  @Override
  public void dispose()
  {
     // The constructor accepts null, so dispose checks before releasing the storelet.
     if (mongoStorelet != null) {
       mongoStorelet.dispose();
     }
  }

  @Override
  public OdilDocumentStoreApi usingId(String userDefinedId)
  {
    // Sets the id on the shared storelet rather than on this object, so it reaches every reader
    // and writer built from it; returns this so calls can be chained.
    mongoStorelet.setId(userDefinedId);

    return this;
  }

  @Override
  public String getIdAttributeName()
  {
    Descriptors.FieldDescriptor d = getIdAttrDesciptor();
    // Null when the storelet reports no id field descriptor, so callers get a null name instead of
    // an exception.
    if (d == null) {
      return null;
    }

    return d.getName();
  }

  @Override
  public Descriptors.FieldDescriptor getIdAttrDesciptor()
  {
    return getMongoStorelet().getIdAttrDescriptor();
  }


  @Override
  public boolean isIdSet(Message m)
  {
    return m.hasField(getMongoStorelet().getIdAttrDescriptor());
  }


  @Override
  public ProtobufWriter createWriter()
  {
    return createWriter(WriterOptions.NONE);
  }


  @Override
  public ProtobufWriter createWriter(WriterOptions options)
  {
    return new WriterImpl(options);
  }


  /**
   * Creates its storelet writer once in the constructor, so the WriterOptions given there apply to
   * every add call on this writer.
   */
  protected class WriterImpl implements ProtobufWriter
  {
    final MongoStorelet.Writer<? extends Message>      mongoWriter;

    public WriterImpl(WriterOptions options)
    {
      this.mongoWriter = getMongoStorelet().createWriter(options);
    }

    @Override
    public List<Message> addAllDocumentsToCollection(byte[] protobufContainerMessage) throws Exception
    {
      logger.info("addAllDocumentsToCollection(byte[])");
      // log only a short preview of the raw bytes
      logger.debug("protobufMessage={}", ByteString.copyFrom(protobufContainerMessage, 0, Math.min(30, protobufContainerMessage.length)));

      Iterable<? extends Message> ids = mongoWriter.addAllDocuments(protobufContainerMessage);

      // Copies the returned iterable into a LinkedList, so callers get a List whatever kind of
      // iterable the storelet writer returns.
      return Lists.newLinkedList(ids);
    }

    @Override
    public  Message addDocumentToCollection(Message protobufMessage) throws Exception
    {
      logger.info("addDocumentToCollection(protobufMessage)");
      // Only this overload logs message content at debug level, through the length-limiting
      // helper; the byte[] overload logs just the call itself.
      ProtobufLoggerUtils.logLimited(logger::debug, "protobufMessage={}", new Object[]{protobufMessage});

      Message id = mongoWriter.addGenericDocument(protobufMessage);

      return id;
    }

    @Override
    public Message addDocumentToCollection(byte[] protobufAsBytes) throws Exception
    {
      logger.info("addDocumentToCollection(byte[])");

      Message id = mongoWriter.addGenericDocument(protobufAsBytes);

      return id;
    }

  }


  @Override
  public ProtobufReader createReader()
  {
    return createReader(ReaderOptions.NONE);
  }


  @Override
  public ProtobufReader createReader(ReaderOptions options)
  {
    return new ReaderImpl(options);
  }


  /**
   * Like WriterImpl, it fixes its ReaderOptions by creating the storelet reader once in the
   * constructor.
   */
  protected class ReaderImpl implements ProtobufReader
  {
    final MongoStorelet.Reader<? extends Message>    mongoReader;

    public ReaderImpl(ReaderOptions options)
    {
      this.mongoReader = getMongoStorelet().createReader(options);
    }


    @Override
    public Message findAllDocuments() throws Exception
    {
      return findAllDocuments(QueryOptions.NONE);
    }


    @Override
    public Message findAllDocuments(QueryOptions options) throws Exception
    {
      logger.info("findAllDocuments(options={})", options);

      // A null query is passed on to parseFiqlQuery, so what counts as all documents depends on
      // how the storelet reader parses null.
      return findDocumentsByQuery(null, options);
    }


    @Override
    public Message findDocumentById(String id) throws Exception
    {
      logger.info("findDocumentById(id={})", id);

      Message m = mongoReader.findDocumentById(id);

      return m;
    }


    @Override
    public Message findDocumentsByQuery(String query) throws Exception
    {
      return findDocumentsByQuery(query, QueryOptions.NONE);
    }


    @Override
    public Message findDocumentsByQuery(String query, QueryOptions queryOptions) throws Exception
    {
      logger.info("findDocumentsByQuery(query={}, queryOptions={})", query, queryOptions);

      MongoStorelet<?,?> storelet = getMongoStorelet();

      Bson mongoQuery = mongoReader.parseFiqlQuery(query);

      // The translator is built for each call from the given options; the shorter overloads pass
      // QueryOptions.NONE.
      OptionsTranslator optionsTranslator = mongoReader.getOptionsTranslator(queryOptions);
      Bson projections = optionsTranslator.projections();
      Bson sorts = optionsTranslator.sorts();


      Iterator<? extends Message> documents = mongoReader.findDocumentsByQuery(mongoQuery, projections, sorts);


      // False marks the iterator as plain query results; groupBy builds its container the same way
      // but passes true.
      Message containerMessage = storelet.createContainerMessageFrom(documents, false);

      return containerMessage;
    }


    @Override
    public Message groupBy(String fieldName) throws Exception
    {
      MongoStorelet<?,?> storelet = getMongoStorelet();

      Iterator<? extends Message> documents = mongoReader.groupBy(fieldName);

      // Unlike the query path, no logging and no query options are applied here, and the grouped
      // flag is true.
      Message containerMessage = storelet.createContainerMessageFrom(documents, true);

      return containerMessage;
    }

  }

  @Override
  public void deleteAllDouments(boolean dropCollection) throws Exception
  {
    logger.info("deleteAllDouments(dropCollection={})", dropCollection);

    MongoStorelet<?,?> storelet = getMongoStorelet();

    // True removes the collection itself through dropCollection; false calls deleteAll instead.
    if (dropCollection) {
      storelet.dropCollection();
    }
    else {
      storelet.deleteAll();
    }
  }


  @Override
  public boolean deleteDocumentById(String id) throws Exception
  {
    logger.info("deleteDocumentById(id={})", id);

    // Returns the storelet's boolean result unchanged.
    return getMongoStorelet().deleteDocumentsById(id);
  }


}

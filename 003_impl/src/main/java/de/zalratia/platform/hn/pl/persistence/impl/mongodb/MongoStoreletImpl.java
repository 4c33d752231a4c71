/*
 * Stores protobuf messages of one type in a single MongoDB collection and reads them back,
 * converting each message to a BSON document and back through a document converter. The outer
 * class holds the configuration, the MongoDB client, the descriptors and a list of references to
 * other storelets. initialize() must run before any database operation, because it builds the
 * client and resolves the descriptors; dispose() releases the client. createWriter and
 * createReader return inner WriterImpl and ReaderImpl objects, and the options decide which
 * converter they get: a reference-aware one when references exist and the options ask for them,
 * otherwise the default converter. Writers insert or replace by ID according to create/update
 * permissions, while readers turn ID lists, Bson filters, FIQL strings or a grouping into MongoDB
 * queries and convert the results lazily.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

import static com.mongodb.client.model.Accumulators.first;
import static com.mongodb.client.model.Aggregates.group;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.or;
import static de.zalratia.platform.hn.pl.persistence.impl.Protobuf2MongoConfigModule.CONFIG;
import static de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils.createBuilderForClass;
import static de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils.getContainerField;
import static de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils.getDescriptorForClass;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;
import com.mongodb.MongoClient;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.result.DeleteResult;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.Node;

import de.zalratia.platform.hn.pl.persistence.api.QueryOptions;
import de.zalratia.platform.hn.pl.persistence.api.ReaderOptions;
import de.zalratia.platform.hn.pl.persistence.api.WriterOptions;
import de.zalratia.platform.hn.pl.persistence.api.permission.Permissions;
import de.zalratia.platform.hn.pl.persistence.api.permission.StoreAccessPermission;
import de.zalratia.platform.hn.pl.persistence.impl.Protobuf2MongoConfigModule;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.DefaultDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.DocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.index.IndexDef;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.query.MongoQueryVisitor;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.query.OptionsTranslator;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.query.SupportedOps;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.ReferenceInfo;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.read.RefReplacingDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.write.ReferredObjectReplacingDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction for a MongoDB collection that stores protobuf messages.
 *
 * @param <PROTOBUF_TYPE>
 *            Type of protobuf objects that this storage can hold.
 * @param <CONTAINER_TYPE>
 *            Type of the container for protobuf objects of type <code>PROTOBUF_TYPE</code>.
 */
public class MongoStoreletImpl<PROTOBUF_TYPE extends Message, CONTAINER_TYPE extends Message>
        implements MongoStorelet<PROTOBUF_TYPE, CONTAINER_TYPE> {

    private static final Logger                                           logger                         = LoggerFactory
            .getLogger(MongoStoreletImpl.class);

    private final String                                                  database;
    private final String                                                  collection;
    /**
     * Template builder built from the message class; each document conversion gets its own clone
     * of it, so conversions never share builder state.
     */
    private final Message.Builder                                         blueprintMessageBuilder;
    private final Class<PROTOBUF_TYPE>                                    messageType;
    /**
     * Built from the configured user-defined ID; handles ID lookup, ID generation, ID filters and
     * string-to-ID conversion for both readers and writers.
     */
    private final MongoDbIdOperations                                     userDefinedIdOperations;
    private final Class<CONTAINER_TYPE>                                   containerType;
    /**
     * The same operator set goes to the FIQL parser and to the query visitor, so a FIQL query may
     * only use operators listed here.
     */
    private final SupportedOps                                            supportedFiqlOperators;
    /**
     * Null until initialize() runs; FIQL parsing, groupBy and option translation read it.
     */
    private Descriptor                                                    messageDescriptor;
    /**
     * Repeated field of the container type that holds the messages; also set only in initialize(),
     * so the container methods need that call first.
     */
    private FieldDescriptor                                               containerAttrDescriptor;
    /**
     * Grows with each addIdReference call; readers and writers receive filtered copies of its
     * entries, never the entries themselves.
     */
    private Collection<ReferenceInfo>                                     referenceInfos;

    /**
     * Host and port are strings that may be replaced through the setters until initialize(), which
     * reads them once to build the client.
     */
    private String                                                        databaseServer;
    private String                                                        databasePort;

    /**
     * Null until setId is called; createWriter uses it as this store's key when looking up
     * permissions.
     */
    private String                                                        storeletId;


    /** MongoDb client */
    private MongoClient                                                  mongoClient;

    /**
     * Only copies configuration; no connection is made and the client stays null until
     * initialize(). The log call runs before any field is assigned, so toString prints just the
     * empty brackets at this point.
     */
    public MongoStoreletImpl(StoreletConfig<PROTOBUF_TYPE, CONTAINER_TYPE> storeletConfig) {
        logger.info("creating this={}", this);
        database = storeletConfig.getDatabase();
        collection = storeletConfig.getCollection();
        blueprintMessageBuilder = createBuilderForClass(storeletConfig.getMessageCls());
        messageType = storeletConfig.getMessageCls();
        mongoClient = null;
        userDefinedIdOperations = new MongoDbIdOperations(storeletConfig.getUserDefinedId());
        containerType = storeletConfig.getContainerType();
        supportedFiqlOperators = storeletConfig.getSupportedFiqlOperators();
        referenceInfos = new ArrayList<>();

        // Used only when the configuration keys are absent: localhost and 27017, MongoDB's
        // standard port.
        databaseServer = CONFIG.getOptString(Protobuf2MongoConfigModule.Key.MONGODB_HOST).orElse("localhost");
        databasePort = CONFIG.getOptString(Protobuf2MongoConfigModule.Key.MONGODB_PORT).orElse("27017");
    }

    /**
     * Every collection operation in this class goes through here, so each one throws
     * IllegalStateException before initialize() or after dispose().
     */
    protected MongoCollection<Document> getMongoCollection() {
        checkClient();
        MongoDatabase mongoDatabase = mongoClient.getDatabase(getDatabaseName());
        MongoCollection<Document> mongoCollection = mongoDatabase.getCollection(getCollectionName());
        return mongoCollection;
    }

    /**
     * @return MongoDb server host name aka. database server
     */
    public String getDatabaseServer() {
        return databaseServer;
    }

    /**
     * @param databaseServer
     *            MongoDb server host name
     */
    @Override
    public void setDatabaseServer(String databaseServer) {
        this.databaseServer = databaseServer;
    }

    /**
     * @return MongoDb server port
     */
    public String getDatabasePort() {
        return databasePort;
    }

    /**
     * @param databasePort
     *            MongoDb server port
     */
    @Override
    public void setDatabasePort(String databasePort) {
        this.databasePort = databasePort;
    }

    @Override
    public String getId() {
        return storeletId;
    }

    @Override
    public void setId(String id) {
        // A null ID is replaced by a random UUID string, so after this call the storelet always
        // has a non-null ID for permission lookups.
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        logger.info("ID '{}' assigned to {}", id, this);
        storeletId = id;
    }


    public SupportedOps getSupportedFiqlOperators() {
        return supportedFiqlOperators;
    }

    @Override
    public void initialize() throws Exception {
        logger.info("initialize()");
        messageDescriptor = getDescriptorForClass(getTypeClass());
        containerAttrDescriptor = getContainerField(getDescriptorForClass(getContainerType()));
        String dbServer = getDatabaseServer();
        int dbPort = Integer.parseInt(getDatabasePort());
        mongoClient = new MongoClient(dbServer, dbPort);
        // Creating the client does not by itself fail for an unreachable server; fetching the
        // first database name sends a command, so connection problems surface as an exception from
        // initialize() instead of on first use.
        MongoIterable<String> listDatabaseNames = mongoClient.listDatabaseNames();

        Iterator<String> iterator = listDatabaseNames.iterator();
        if (iterator.hasNext()) {
            iterator.next();
        }
    }

    /**
     * Guards against use before initialize() and after dispose(), both of which leave the client
     * null.
     */
    protected void checkClient() throws IllegalStateException {
        if (mongoClient == null) {
            throw new IllegalStateException("Storelet has not been initialized yet ...");
        }
    }

    @Override
    public void dispose() {
        logger.info("dispose(), this={}", this);
        if (mongoClient != null) {
            mongoClient.close();
        }
        mongoClient = null;
    }

    @Override
    public String getDatabaseName() {
        return database;
    }

    @Override
    public String getCollectionName() {
        return collection;
    }

    @Override
    public Class<PROTOBUF_TYPE> getTypeClass() {
        return messageType;
    }

    @Override
    public Descriptor getMessageDescriptor() {
        return messageDescriptor;
    }

    public Class<CONTAINER_TYPE> getContainerType() {
        return containerType;
    }

    public MongoDbIdOperations getIdOperations() {
        return userDefinedIdOperations;
    }

    @Override
    public FieldDescriptor getIdAttrDescriptor() {
        return getIdOperations().getIdAttrDescriptor();
    }

    public FieldDescriptor getContainerAttrDescriptor() {
        return containerAttrDescriptor;
    }

    @Override
    public Class<CONTAINER_TYPE> getContainerTypeClass() {
        return containerType;
    }

    @Override
    public String getIdAttributeName() {
        return getIdOperations().getIdAttributeName();
    }

    @Override
    public CONTAINER_TYPE createContainerMessageFrom(Iterator<? extends Message> sourceMessages, boolean skipEmpty) {
        Builder builder = ProtobufUtils.createBuilderForClass(getContainerType());
        FieldDescriptor repeatedField = getContainerAttrDescriptor();
        while (sourceMessages.hasNext()) {
            Message m = sourceMessages.next();
            if (skipEmpty && m.equals(m.getDefaultInstanceForType())) {
                continue;
            }
            builder.addRepeatedField(repeatedField, m);
        }
        Message container = builder.build();
        return getContainerTypeClass().cast(container);
    }

    @Override
    public void addIdReference(MongoStorelet<?, ?> referredStorelet) throws Exception {

        ReferenceInfo rInfo = new ReferenceInfo(referredStorelet);
        referenceInfos.add(rInfo);
    }

    @Override
    public void addReverseIdReference(MongoStorelet<?, ?> referringStore) throws Exception {

    }

    /**
     * Read-only view over the live list, so references added later also show up through it.
     */
    public Collection<ReferenceInfo> getReferences() {
        return Collections.unmodifiableCollection(referenceInfos);
    }

    @Override
    public void ensureIndex(IndexDef indexDef) {
        Document keys = indexDef.getIndexKeys();
        IndexOptions indexOptions = indexDef.getIndexOptions();
        getMongoCollection().createIndex(keys, indexOptions);
    }

    @Override
    public Writer<PROTOBUF_TYPE> createWriter(WriterOptions writerOptions) {
        // This store's own create/update rights are looked up under its ID, independently of the
        // reference handling below.
        boolean canUpdate = writerOptions.getPermissions().allowsAccess(getId(), StoreAccessPermission.Access.UPDATE);
        boolean canCreate = writerOptions.getPermissions().allowsAccess(getId(), StoreAccessPermission.Access.CREATE);
        // Reference-aware writing applies only with real options and at least one reference; the
        // NONE options object or an empty reference list fall back to the plain converter.
        if (writerOptions != WriterOptions.NONE && !getReferences().isEmpty()) {
            Collection<ReferenceInfo> storeRefs = getReferences();
            Permissions permissions = writerOptions.getPermissions();
            // without persisting references, referred stores get no write permissions
            if (!writerOptions.isPersistReferences()) {
                // An empty Permissions object means every reference gets neither update nor create
                // rights, e.g. a reference the caller could update is still written without update
                // rights.
                permissions = new Permissions();
            }
            // Only copies carrying the caller's rights go into the converter, so the stored
            // references keep their original flags.
            Collection<ReferenceInfo> filteredReferences = filterReferencesByWritePermission(storeRefs, permissions);
            logger.debug("Creating writer with these filtered refs: {}", filteredReferences);
            ReferredObjectReplacingDocumentConverter rodc = new ReferredObjectReplacingDocumentConverter(
                    filteredReferences, writerOptions);
            return new WriterImpl(rodc, canCreate, canUpdate);
        }
        logger.debug("Creating writer with abilities: update={} ({}), create={} ({})",
                canUpdate, getId() + ":" + StoreAccessPermission.Access.UPDATE,
                canCreate, getId() + ":" + StoreAccessPermission.Access.CREATE);
        return new WriterImpl(new DefaultDocumentConverter(), canCreate, canUpdate);
    }

    private Collection<ReferenceInfo> filterReferencesByWritePermission(Collection<ReferenceInfo> references,
            Permissions permissions) {
        ArrayList<ReferenceInfo> filteredReferences = new ArrayList<>();
        for (ReferenceInfo ri : references) {
            StoreAccessPermission permissionForStore = permissions.getPermissionForStore(ri.getId());
            if (permissionForStore == null) {
                permissionForStore = new StoreAccessPermission(ri.getId(), new StoreAccessPermission.Access[0]);
            }
            ReferenceInfo writeInfo = new ReferenceInfo(ri);
            if (permissionForStore.getAccess().contains(StoreAccessPermission.Access.UPDATE)) {
                writeInfo.canUpdate(true);
            }
            if (permissionForStore.getAccess().contains(StoreAccessPermission.Access.CREATE)) {
                writeInfo.canCreate(true);
            }
            filteredReferences.add(writeInfo);
        }
        return filteredReferences;
    }

    @Override
    public Reader<PROTOBUF_TYPE> createReader(ReaderOptions readerOptions) {
        // References are expanded only if the options are not NONE, expansion is requested and
        // references exist; otherwise documents are converted with the default converter.
        if (readerOptions != ReaderOptions.NONE && readerOptions.isExpandReferences() && !getReferences().isEmpty()) {
            Collection<ReferenceInfo> filteredReferences = filterReferencesByReadPermission(getReferences(),
                    readerOptions.getPermissions());
            logger.debug("Creating reader with these filtered refs: {}", filteredReferences);
            RefReplacingDocumentConverter rrdc = new RefReplacingDocumentConverter(filteredReferences, readerOptions);
            return new ReaderImpl(rrdc);
        }
        return new ReaderImpl(new DefaultDocumentConverter());
    }

    private Collection<ReferenceInfo> filterReferencesByReadPermission(Collection<ReferenceInfo> references,
            Permissions permissions) {
        ArrayList<ReferenceInfo> filteredReferences = new ArrayList<>();
        for (ReferenceInfo ri : references) {
            StoreAccessPermission permissionForStore = permissions.getPermissionForStore(ri.getId());
            // only references to readable stores are kept
            if (permissionForStore == null
                    || !permissionForStore.getAccess().contains(StoreAccessPermission.Access.READ)) {
                continue;
            }
            ReferenceInfo readInfo = new ReferenceInfo(ri).canRead(true);
            filteredReferences.add(readInfo);
        }
        return filteredReferences;
    }

    /**
     * Holds the converter that createReader or createWriter picked, shared by all operations of
     * one reader or writer.
     */
    protected class AbstractOperation {
        private final DocumentConverter documentConverter;

        public AbstractOperation(DocumentConverter c) {
            documentConverter = c;
        }

        public DocumentConverter getDocumentConverter() {
            return documentConverter;
        }

        /**
         * Conversion is lazy: documents are read and converted only as the returned iterator
         * advances, so conversion failures are thrown as RuntimeException during iteration, not by
         * this method.
         */
        protected Iterator<PROTOBUF_TYPE> protobuferizeDocuments(MongoIterable<Document> docs) {
            MongoIterable<PROTOBUF_TYPE> protobufMessages = docs.map(doc -> {

                Message protoMsg = null;

                // skip empty documents
                Object id = doc.remove("_id");
                // _id is removed before the check, so a document holding nothing but _id counts as
                // empty; it maps to null and the filter below drops it. The removed value is kept
                // only for the error message.
                if (doc.isEmpty()) {
                    return null;

                }

                try {
                    // Each document gets a fresh clone of the blueprint builder, so values from
                    // the previous document cannot leak into the next one.
                    protoMsg = getDocumentConverter().convertToProtbuf(blueprintMessageBuilder.clone(), doc);
                } catch (Exception e) {
                    throw new RuntimeException("Couldn't not create Protobuf instance out of document {_id=" + id + "}", e);
                }

                return messageType.cast(protoMsg);

            });
            // Streams the mapped iterable sequentially and removes the nulls that empty documents
            // produced.
            Iterator<PROTOBUF_TYPE> cleanedProtobufMessages = StreamSupport
                    .stream(protobufMessages.spliterator(), false)
                    .filter(Objects::nonNull).iterator();
            return cleanedProtobufMessages;
        }
    }


    /**
     * Create and update rights are fixed when the writer is built; addDocument checks them on
     * every write.
     */
    class WriterImpl extends AbstractOperation implements Writer<PROTOBUF_TYPE> {

        private final boolean canCreate;
        private final boolean canUpdate;

        public WriterImpl(DocumentConverter c, boolean canCreate, boolean canUpdate) {
            super(c);
            this.canCreate = canCreate;
            this.canUpdate = canUpdate;
        }

        @Override
        public boolean isAllowedToCreate() {
            return canCreate;
        }

        @Override
        public boolean isAllowedToUpdate() {
            return canUpdate;
        }

        @Override
        public PROTOBUF_TYPE addGenericDocument(byte[] protobufMessageAsBytes)
                throws Exception {
            Class<? extends Message> protCls = getTypeClass();
            Builder builder = ProtobufUtils.createBuilderForClass(protCls);
            builder.mergeFrom(protobufMessageAsBytes);
            Message protobufMessage = builder.build();
            return addGenericDocument(protobufMessage);
        }

        @Override
        public PROTOBUF_TYPE addGenericDocument(Message protobufDocument)
                throws Exception {
            Class<?> msgClass = protobufDocument.getClass();
            Class<PROTOBUF_TYPE> storeletMsgType = getTypeClass();
            if (!getTypeClass().equals(msgClass)) {
                throw new IllegalArgumentException("Protbuf message has wrong type " + msgClass + ". Expected: " + storeletMsgType);
            }

            return addDocument(storeletMsgType.cast(protobufDocument));
        }

        @Override
        public PROTOBUF_TYPE addDocument(PROTOBUF_TYPE protobufMessage) throws Exception {


            // check whether id is supplied
            Object suppliedId = MongoStoreletImpl.this.getIdOperations().getId(protobufMessage);
            // generates an ID if necessary
            Message messageWithId = MongoStoreletImpl.this.getIdOperations().addIdIfAbsent(protobufMessage);
            Object id = getIdOperations().getId(messageWithId);

            Object toInsertAsObject = getDocumentConverter().convertToMongoDbDocument(messageWithId);
            if (!(toInsertAsObject instanceof Document)) {
                throw new Exception("Message is not valid for inserting. Wrong type " + toInsertAsObject.getClass() + " ...");
            }

            Document toInsert = (Document) toInsertAsObject;
            MongoCollection<Document> mongoCollection = MongoStoreletImpl.this.getMongoCollection();

            boolean idIsSupplied = suppliedId != null;

            // A writer without either right fails here on every call, whatever the message.
            if (!isAllowedToCreate() && !isAllowedToUpdate()) {
                throw new Exception("Not allowed to create/update documents");
            }

            // New documents need the create right and are always inserted, never upserted.
            if (!idIsSupplied) {
                if (!canCreate) {
                    throw new Exception("Not allowed to create documents");
                }
                mongoCollection.insertOne(toInsert);

                // Datenbank hat die ID angelegt, diese holen wir uns aus dem Datenbanksatz
                if (!getIdOperations().isUserDefinedId()) {
                    // The driver adds a generated _id to the inserted Document, so for
                    // database-assigned IDs the value is read back from toInsert after insertOne.
                    id = getIdOperations().getId(toInsert);
                }
            }

            if (idIsSupplied) {
                if (!canUpdate) {
                    throw new Exception("Not allowed to update documents");
                }
                // A supplied ID means replace the stored document with that ID; with the create
                // right the replace becomes an upsert.
                Bson filter = getIdOperations().idIsEqualTo(id);
                FindOneAndReplaceOptions options = new FindOneAndReplaceOptions().upsert(canCreate);
                // findOneAndReplace returns the document as it was before replacement, so null
                // means nothing matched. Without the create right no upsert happened and nothing
                // was written: an unknown ID with only the update right ends in the exception
                // below.
                Document newDoc = mongoCollection.findOneAndReplace(filter, toInsert, options);

                if (newDoc == null && !canCreate) {
                    throw new Exception("Not allowed to create documents");
                }
            }

            // Returns the message with its ID as prepared by addIdIfAbsent, not a document read
            // back from the database.
            return getTypeClass().cast(messageWithId);
        }

        @Override
        public Iterable<PROTOBUF_TYPE> addDocuments(Iterable<PROTOBUF_TYPE> protobufMessages) throws Exception {
            List<PROTOBUF_TYPE> ids = new LinkedList<PROTOBUF_TYPE>();
            for (PROTOBUF_TYPE doc : protobufMessages) {
                PROTOBUF_TYPE id = addDocument(doc);
                ids.add(id);
            }
            return ids;
        }

        @Override
        public Iterable<PROTOBUF_TYPE> addAllDocuments(byte[] containerProtobufMessageAsBytes) throws Exception {
            // builder
            Class<CONTAINER_TYPE> storeletContainerType = getContainerType();
            Builder builder = ProtobufUtils.createBuilderForClass(storeletContainerType);
            builder.mergeFrom(containerProtobufMessageAsBytes);
            Message protobufContainerMessage = builder.build();

            // container
            FieldDescriptor repeatedField = getContainerAttrDescriptor();
            List<PROTOBUF_TYPE> ids = new LinkedList<PROTOBUF_TYPE>();
            for (int i = 0; i < protobufContainerMessage.getRepeatedFieldCount(repeatedField); i++) {
                Message m = (Message) protobufContainerMessage.getRepeatedField(repeatedField, i);
                PROTOBUF_TYPE id = addGenericDocument(m);
                ids.add(id);
            }
            return ids;
        }
    }

    /**
     * All lookups end in findDocumentsByQuery, so they share projection, sorting and the lazy
     * conversion of protobuferizeDocuments.
     */
    class ReaderImpl extends AbstractOperation implements Reader<PROTOBUF_TYPE> {

        public ReaderImpl(DocumentConverter c) {
            super(c);
        }

        @Override
        public PROTOBUF_TYPE findDocumentById(String id) throws Exception {
            return findDocumentById(id, NO_PROJECTION, NO_SORTING);
        }

        @Override
        public Iterator<PROTOBUF_TYPE> findAllDocuments() throws Exception {
            MongoCollection<Document> mc = MongoStoreletImpl.this.getMongoCollection();
            FindIterable<Document> allDocs = mc.find();
            return protobuferizeDocuments(allDocs);
        }

        @Override
        public Iterator<PROTOBUF_TYPE> findDocumentsByIds(Iterable<String> ids) throws Exception {
            return findDocumentsByIds(ids, NO_PROJECTION, NO_SORTING);
        }

        @Override
        public PROTOBUF_TYPE findDocumentById(String id, Bson projections, Bson sorting) throws Exception {
            String idAttr = MongoStoreletImpl.this.getIdOperations().getIdAttributeName();
            Iterator<PROTOBUF_TYPE> protobufDocs = findDocumentsByIds(idAttr, Arrays.asList(id),
                    projections, sorting);

            if (!protobufDocs.hasNext()) {
                return null;
            } else {
                return protobufDocs.next();
            }
        }

        @Override
        public Iterator<PROTOBUF_TYPE> findDocumentsByIds(Iterable<String> ids, Bson projections,
                Bson sorting) throws Exception {
            String idAttr = MongoStoreletImpl.this.getIdOperations().getIdAttributeName();
            return findDocumentsByIds(idAttr, ids, projections, sorting);
        }

        /**
         * Matches against MongoDB's own _id field instead of the configured ID attribute, still
         * converting each string through asMongoDbIdValue.
         */
        public Iterator<PROTOBUF_TYPE> findDocumentsByObjectIds(String... ids) throws Exception {
            return findDocumentsByIds("_id", Arrays.asList(ids), NO_PROJECTION, NO_SORTING);
        }

        protected PROTOBUF_TYPE findDocumentById(String idAttribute, String id)
                throws Exception {
            Iterator<PROTOBUF_TYPE> docs = findDocumentsByIds(idAttribute, Arrays.asList(id),
                    NO_PROJECTION, NO_SORTING);
            if (!docs.hasNext()) {
                return null;
            } else {
                return docs.next();
            }
        }

        protected Iterator<PROTOBUF_TYPE> findDocumentsByIds(String attributeName, Iterable<String> ids,
                Bson projections, Bson sorting) throws Exception {
            List<Bson> idQueryElts = new LinkedList<>();
            for (String id : ids) {
                Object idValue = getIdOperations().asMongoDbIdValue(id);
                idQueryElts.add(eq(attributeName, idValue));
            }
            // MongoDB refuses an empty $or, and no IDs match nothing.
            if (idQueryElts.isEmpty()) {
                return Collections.emptyIterator();
            }
            // Two IDs "a" and "b" on attribute x give {$or: [{x: "a"}, {x: "b"}]}, matching
            // documents with either value.
            Bson query = or(idQueryElts);
            return findDocumentsByQuery(query, projections, sorting);
        }

        @Override
        public Iterator<PROTOBUF_TYPE> findDocumentsByQuery(Bson query) throws Exception {
            return findDocumentsByQuery(query, NO_PROJECTION, NO_SORTING);
        }

        @Override
        public Iterator<PROTOBUF_TYPE> findDocumentsByQuery(Bson query, Bson projections,
                Bson sorting) throws Exception {
            MongoCollection<Document> mc = MongoStoreletImpl.this.getMongoCollection();
            MongoIterable<Document> allDocs = mc.find(query).sort(sorting).projection(projections);

            return protobuferizeDocuments(allDocs);
        }

        @Override
        public Iterator<PROTOBUF_TYPE> groupBy(String attributeName) throws Exception {
            FieldDescriptor fieldDescriptor = getMessageDescriptor().findFieldByName(attributeName);
            if (fieldDescriptor == null) {
                throw new Exception("Unknown field name '" + attributeName + "' in type "
                        + getMessageDescriptor().getFullName());
            }
            // fields as stored in mongoDB
            String fieldName = fieldDescriptor.getJsonName();

            MongoCollection<Document> mc = MongoStoreletImpl.this.getMongoCollection();
            // Groups on the field's JSON name, under which it is stored: the _id becomes {name:
            // value} and the first value is copied to a top-level field of the same name. Values
            // "a", "a" and "b" give two results, each a message with only that field set once _id
            // is stripped.
            Bson groupBy = group(eq(fieldName, "$" + fieldName),
                    first(fieldName, "$" + fieldName));
            AggregateIterable<Document> allDocs = mc.aggregate(Arrays.asList(groupBy));

            return protobuferizeDocuments(allDocs);
        }

        @Override
        public Iterator<PROTOBUF_TYPE> findDocumentsByQuery(String fiqlQuery, QueryOptions queryOptions)
                throws Exception {

            Bson mongoQuery = parseFiqlQuery(fiqlQuery);

            OptionsTranslator optionsTranslator = getOptionsTranslator(queryOptions);

            Bson projections = optionsTranslator.projections();
            Bson sorts = optionsTranslator.sorts();

            return findDocumentsByQuery(mongoQuery, projections, sorts);
        }

        @Override
        public Bson parseFiqlQuery(String query) throws Exception {
            Bson o = new BsonDocument();
            if (query != null) {
                Node rootNode = new RSQLParser(getSupportedFiqlOperators().getOps()).parse(query);
                MongoQueryVisitor v = new MongoQueryVisitor(getSupportedFiqlOperators());
                o = rootNode.accept(v, messageDescriptor);
            }
            // else: no query string present, match all documents
            return o;
        }

        @Override
        public OptionsTranslator getOptionsTranslator(QueryOptions queryOptions) {
            return new OptionsTranslator(queryOptions, getMessageDescriptor());
        }
    }

    /**
     * Does nothing.
     */
    @Override
    public void updateDocument(PROTOBUF_TYPE document) throws Exception {

    }

    @Override
    public void dropCollection() {
        MongoCollection<Document> mc = getMongoCollection();
        mc.drop();
    }

    @Override
    public void deleteAll() throws Exception {
        MongoCollection<Document> mc = getMongoCollection();
        mc.deleteMany(new Document());
    }

    @Override
    public boolean deleteDocumentsById(String id) throws Exception {
        Bson query = getIdOperations().idIsEqualTo(id);
        long dc = deleteDocumentsMatchingQuery(query);
        return dc == 1;
    }

    @Override
    public long deleteDocumentsMatchingQuery(Bson deleteQuery) throws Exception {
        MongoCollection<Document> mc = getMongoCollection();
        DeleteResult dr = mc.deleteMany(deleteQuery);
        return dr.getDeletedCount();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((containerType == null) ? 0 : containerType.hashCode());
        result = prime * result + ((databasePort == null) ? 0 : databasePort.hashCode());
        result = prime * result + ((databaseServer == null) ? 0 : databaseServer.hashCode());
        result = prime * result + ((messageType == null) ? 0 : messageType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MongoStoreletImpl<?, ?> other = (MongoStoreletImpl<?, ?>) obj;
        if (containerType == null) {
            if (other.containerType != null) {
                return false;
            }
        } else if (!containerType.equals(other.containerType)) {
            return false;
        }
        if (databasePort == null) {
            if (other.databasePort != null) {
                return false;
            }
        } else if (!databasePort.equals(other.databasePort)) {
            return false;
        }
        if (databaseServer == null) {
            if (other.databaseServer != null) {
                return false;
            }
        } else if (!databaseServer.equals(other.databaseServer)) {
            return false;
        }
        if (messageType == null) {
            if (other.messageType != null) {
                return false;
            }
        } else if (!messageType.equals(other.messageType)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "MongoStoreletImpl [" + (storeletId != null ? "id=" + storeletId + ", " : "")
                + (database != null ? "database=" + database + ", " : "")
                + (collection != null ? "collection=" + collection + ", " : "")
                + (messageType != null ? "messageType=" + messageType + ", " : "")
                + (containerType != null ? "containerType=" + containerType + ", " : "")
                + (referenceInfos != null ? "referenceInfos=" + referenceInfos : "") + "]";
    }

}

/*
 * Turns simple read, query, add and delete requests into calls on a document store, creating a
 * reader or writer per call with options built from the arguments. Reads, queries and deletes
 * first assert the matching access on the permission checker, which throws a forbidden error when
 * the caller lacks it. A read's expand flag is on only for the string "all" in any case, and then
 * the caller's role permissions go to the reader along with it. All adds pass through one generic
 * method that builds the writer, lets a supplied function do the writing and returns the ids of
 * the written documents in an HttpResponse.
 */
package de.zalratia.platform.hn.pl.persistence.api.http;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.api.ProtobufReader;
import de.zalratia.platform.hn.pl.persistence.api.ProtobufWriter;
import de.zalratia.platform.hn.pl.persistence.api.QueryOptions;
import de.zalratia.platform.hn.pl.persistence.api.ReaderOptions;
import de.zalratia.platform.hn.pl.persistence.api.ThrowingBiFunction;
import de.zalratia.platform.hn.pl.persistence.api.WriterOptions;
import de.zalratia.platform.hn.pl.persistence.api.permission.PermissionChecker;
import de.zalratia.platform.hn.pl.persistence.api.permission.Permissions;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import odil_types.web.Httpresponse.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the {@link OdilDocumentStoreApi} into a
 * simple get/put/delete REST service.
 */
public class RestWrapper {
    
    /**
     * Query parameter keys
     */
    public final static class QueryParam {
        public final static String WHERE = "where";
        public final static String INCLUDE = "include";
        public final static String EXCLUDE = "exclude";
        public final static String SORTASC = "sortasc";
        public final static String SORTDESC = "sortdesc";
        public final static String EXPANDREFS = "expandRefs";
        public final static String PERSISTREFS = "persistRefs";
    }
    
	private static Logger logger = LoggerFactory.getLogger(RestWrapper.class);

    /**
     * Used as the noun in response texts, e.g. "3 orders created/updated", while the checker keeps
     * its own service id for permission lookups.
     */
    private final String serviceId;
    private final PermissionChecker permissionChecker;
    private final OdilDocumentStoreApi documentStore;
    
    public RestWrapper(String serviceId, PermissionChecker permissionChecker, OdilDocumentStoreApi documentStore) {
        this.serviceId = serviceId;
        this.permissionChecker = permissionChecker;
        this.documentStore = documentStore;
    }
    
    public String getServiceId() { return serviceId; }
    public OdilDocumentStoreApi getDocumentStore() { return documentStore; }
    public PermissionChecker getPermissionChecker() { return permissionChecker; }

    public Message getDocById( String id ) throws Exception {
        return getDocById(id, null);
    }

    /**
     * Only "all" in any case enables reference expansion; null or any other value reads with
     * ReaderOptions.NONE. Read permission is asserted before the lookup, so a caller without it
     * gets a forbidden error even for ids that do not exist.
     */
    public Message getDocById( String id, String isExpandRefsAsString ) throws Exception {
        getPermissionChecker().assertRead();
        boolean isExpandRefs = "all".equalsIgnoreCase( isExpandRefsAsString );
        ReaderOptions readerOptions = ReaderOptions.NONE;
        if (isExpandRefs) {
            // The caller's role permissions are handed to the reader together with the expansion
            // flag.
            Permissions rolePermissions = getPermissionChecker().getRolePermissions();
            readerOptions = new ReaderOptions()
            .doExpandReferences(true)
            .forPermissions(rolePermissions);
           
        }
        logger.debug("getDocById readerOptions: {}", readerOptions);
        ProtobufReader reader = getDocumentStore().createReader(readerOptions);
        Message doc = reader.findDocumentById(id);
        // A missing document surfaces as a JAX-RS NotFoundException, which a JAX-RS runtime maps
        // to HTTP 404, instead of a null result.
        if (doc == null) {
            throw new NotFoundException("No document with id '" + id +"' found");
        }
        return doc;
    }

    public Message getDocsByQuery(String fiqlQuery ) throws Exception {
        // String.split on an empty string yields a one-element array holding the empty string, so
        // QueryOptions receives that for each of the four lists here.
        return getDocsByQuery(fiqlQuery, "", "", "", "", false);
    }
    
    /**
     * The string flag is converted with the same "all" rule as getDocById before delegating.
     */
    public Message getDocsByQuery( String fiqlQuery, String includedAttrs, String excludedAttrs, String sortedAttrsAsc, String sortedAttrsDesc, String expandRefsAsString ) throws Exception {
        boolean isExpandRefs = "all".equalsIgnoreCase( expandRefsAsString );
        return getDocsByQuery(fiqlQuery, includedAttrs, excludedAttrs, sortedAttrsAsc, sortedAttrsDesc, isExpandRefs);
    }
    
    public Message getDocsByQuery(String fiqlQuery, String includedAttrs, String excludedAttrs, String sortedAttrsAsc, String sortedAttrsDesc, boolean isExpandRefs ) throws Exception {
        getPermissionChecker().assertRead();

        // Each attribute list is a comma-separated string, e.g. "name,age" becomes ["name",
        // "age"]; none of the four may be null, because split is called on each.
        QueryOptions queryOptions = new QueryOptions()
                .selectAttributes(includedAttrs.split(",")) 
                .deselectAttributes(excludedAttrs.split(","))
                .sortAscending(sortedAttrsAsc.split(","))
                .sortDescending(sortedAttrsDesc.split(","));

        ReaderOptions readerOptions = ReaderOptions.NONE;
        if (isExpandRefs) {
            Permissions rolePermissions = getPermissionChecker().getRolePermissions();
            readerOptions = new ReaderOptions()
            .doExpandReferences(true)
            .forPermissions(rolePermissions);
           
        }
        logger.debug("getDocsByQuery readerOptions: {}", readerOptions);
        
        ProtobufReader reader = getDocumentStore().createReader(readerOptions);
        // The reader returns the whole result as one Message, not a list, and it is passed back
        // unchanged.
        Message fields = reader.findDocumentsByQuery(fiqlQuery, queryOptions);
        return fields;
    }
    
    public HttpResponse addDocs( List<? extends Message> docs) throws Exception {
        return addDocs(docs, false);
    }
    @SuppressWarnings("unchecked")
    public HttpResponse addRawDocs( byte[] rawProtobufDocs) throws Exception {
        return addRawDocs(rawProtobufDocs, false);
    }
    
    @SuppressWarnings("unchecked")
    public HttpResponse addRawDocs( byte[] rawProtobufDocs, boolean persistRefs ) throws Exception {
        // The raw bytes go to the writer in a single addAllDocumentsToCollection call whose
        // returned documents supply the ids; the lambda's second argument is the same array, so it
        // goes unused.
        return addDocs(rawProtobufDocs, (writer,docs) -> { 
            return writer.addAllDocumentsToCollection(rawProtobufDocs);
        }, persistRefs);
    }
    
    public HttpResponse addDocs( List<? extends Message> docs, boolean persistRefs ) throws Exception {
        // Documents are added one at a time in list order, and each returned message is kept, so
        // the response ids follow the input order.
        return addDocs(docs, (writer,alldocs) -> {
            List<Message> ids = new LinkedList<>();
            for( Message doc : alldocs ) {
                Message newId = writer.addDocumentToCollection(doc);
                ids.add( newId );
            }
            return ids;
        }, persistRefs);
       
    }
    
    /**
     * Shared write path: the writer always carries the caller's role permissions and the
     * persistRefs flag, addFn decides how docs are written, and the id field of every message it
     * returns becomes a string in the response.
     */
    protected <T> HttpResponse addDocs( T docs, ThrowingBiFunction<ProtobufWriter,T,List<Message>> addFn, boolean persistRefs ) throws Exception {
        
        WriterOptions options = new WriterOptions()
                .addPermissions(getPermissionChecker().getRolePermissions())
                .doPersistReferences(persistRefs);
        logger.debug("writer options: {}", options);
        ProtobufWriter writer = getDocumentStore().createWriter( options );
        // Looked up once, so that each returned message's id can be read through getField.
        Descriptors.FieldDescriptor idField = getDocumentStore().getIdAttrDesciptor();
        
        List<Message> withids = addFn.apply(writer, docs);
        
        // String.valueOf turns every id value, whatever its protobuf field type, into text.
        List<String> ids = withids
            .stream()
            .map( m -> String.valueOf( m.getField(idField) ) )
            .collect( Collectors.toList() );
        String idAttrName = getDocumentStore().getIdAttributeName();
        // The text is pluralised by count: with service id "order", 1 id gives "1 order
        // created/updated", while 0 or 3 give "0 orders ..." or "3 orders ...".
        HttpResponse r = HttpResponse.newBuilder()
            .addIdAttributeNames(idAttrName)
            .setMessageText(ids.size() + " " + getServiceId() + (((ids.size()!=1) ? "s" :"")) + " created/updated")
            .addAllGeneratedIds(ids).build();
        return r;
    }

    public HttpResponse deleteDocById( String docId ) throws Exception {
        // Delete permission is asserted first; the store's boolean only changes the text, so a
        // delete that did not happen still returns a normal response, e.g. "order with ID 'x' not
        // deleted".
        getPermissionChecker().assertDelete();
        boolean success = getDocumentStore().deleteDocumentById(docId);
        String msg = getServiceId() + " with ID '" + docId + "' " + (success ? "successfully" : "not") + " deleted";
        HttpResponse r = HttpResponse.newBuilder()
                .setMessageText( msg )
                .build();
        return r;
    }

}

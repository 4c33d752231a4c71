/*
 * Declares reads on a store, each returning one protobuf Message: all documents, query matches, a
 * document by id, or a grouping by an attribute, with optional QueryOptions.
 */
package de.zalratia.platform.hn.pl.persistence.api;

import com.google.protobuf.Message;

public interface ProtobufReader {

	public Message findAllDocuments() throws Exception;

	public Message findAllDocuments(QueryOptions options) throws Exception;

	public Message findDocumentsByQuery(String query) throws Exception;

	public Message findDocumentById(String id) throws Exception;

	public Message findDocumentsByQuery(String query, QueryOptions options) throws Exception;

	public Message groupBy(String groupByAttribute) throws Exception;

}

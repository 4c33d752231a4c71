/*
 * Declares inserting documents into a collection, from a Message or from raw bytes, and returns
 * the stored message or messages.
 */
package de.zalratia.platform.hn.pl.persistence.api;

import com.google.protobuf.Message;

import java.util.List;

public interface ProtobufWriter {

	public Message addDocumentToCollection(Message document) throws Exception;

	public List<Message> addAllDocumentsToCollection(byte[] data) throws Exception;

	public Message addDocumentToCollection(byte[] document) throws Exception;

}

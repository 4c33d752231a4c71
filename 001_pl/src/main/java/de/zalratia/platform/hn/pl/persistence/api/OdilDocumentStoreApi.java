/*
 * Declares a store of protobuf documents: initialize and dispose for its lifecycle, lookup of the
 * id attribute, creation of readers and writers with or without options, and deletion of one
 * document by id or of all documents.
 */
package de.zalratia.platform.hn.pl.persistence.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

public interface OdilDocumentStoreApi {

	public void initialize();

	public void dispose();

	public OdilDocumentStoreApi usingId(String id);

	public String getIdAttributeName();

	public Descriptors.FieldDescriptor getIdAttrDesciptor();

	public boolean isIdSet(Message document);

	public ProtobufWriter createWriter();

	public ProtobufWriter createWriter(WriterOptions options);

	public ProtobufReader createReader();

	public ProtobufReader createReader(ReaderOptions options);

	public void deleteAllDouments(boolean confirmed) throws Exception;

	public boolean deleteDocumentById(String id) throws Exception;

}

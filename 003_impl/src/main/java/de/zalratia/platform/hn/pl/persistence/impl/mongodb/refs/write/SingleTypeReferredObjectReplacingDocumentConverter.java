/*
 * Converts one referenced message of a single type into a small MongoDB document holding only its
 * ID. The ID is looked up in a map from message to the string ID obtained when that message was
 * written. getProtobufType reports the reference type it handles, and conversion back to protobuf
 * is not implemented.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.write;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.AbstractDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.TypedDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.util.MongoDbUtils;

import java.util.Map;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleTypeReferredObjectReplacingDocumentConverter extends AbstractDocumentConverter
		implements TypedDocumentConverter {

	private static Logger logger = LoggerFactory.getLogger(SingleTypeReferredObjectReplacingDocumentConverter.class);
	private final Map<Message, String> generatedIdsByMessage;
	final FieldDescriptor idField;
	final Descriptor type;

	public SingleTypeReferredObjectReplacingDocumentConverter(Descriptor type, FieldDescriptor idField,
			Map<Message, String> generatedIds) {
		super(logger);
		this.generatedIdsByMessage = generatedIds;
		this.idField = idField;
		this.type = type;
	}

	@Override
	public Descriptor getProtobufType() {
		return type;
	}

	@Override
	public Object convertToMongoDbDocument(Message protobufMessage) throws Exception {
		// Lookup relies on protobuf Message equality, which compares field values, so an equal
		// copy of a written message also finds its ID. For example, a message written with ID "42"
		// gives a document with one entry under the id field's JSON name, holding the converted
		// value of "42". A message missing from the map gives an empty document.
		String id = generatedIdsByMessage.get(protobufMessage);
		String attrName =  idField.getJsonName();
		Document mongoDbDoc = new Document();
		if (id != null) {
			Object idValue = MongoDbUtils.convertStringToMongoValue(idField, id);
			mongoDbDoc.append(attrName, idValue);
		}
		return mongoDbDoc;
	}

	/**
	 * Returns null rather than a message, since reading is not handled here.
	 */
	@Override
	protected Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {
		// do nothing
		return null;
	}

}

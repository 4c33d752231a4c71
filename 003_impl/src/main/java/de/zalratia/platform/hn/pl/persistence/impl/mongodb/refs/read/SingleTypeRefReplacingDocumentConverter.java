/*
 * Converts one referred message type, replacing a stored reference with its already fetched object
 * when one matches. The id is read from the document and looked up in the map built by
 * ReferenceResolver, and a match is merged into the builder. Otherwise the normal conversion of
 * AbstractDocumentConverter runs.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.read;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.AbstractDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.TypedDocumentConverter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A document converter that can replace references in documents of one type
 *
 */
public class SingleTypeRefReplacingDocumentConverter extends AbstractDocumentConverter implements TypedDocumentConverter {

	private static Logger logger = LoggerFactory.getLogger(SingleTypeRefReplacingDocumentConverter.class);
	private final Descriptor type;
	/**
	 * Keys are the toString form of id values, as ReferenceResolver stores them, so lookups here
	 * also use toString.
	 */
	private final Map<String, Message> resolvedMessagesById;

	final FieldDescriptor idField;

	public SingleTypeRefReplacingDocumentConverter(Descriptor referenceType, FieldDescriptor idField, Map<String, Message> resolvedMessagesById) {
		super(logger);
		this.type = referenceType;
		this.resolvedMessagesById = resolvedMessagesById;
		this.idField = idField;
	}


	@Override
	public Descriptor getProtobufType() {
		return type;
	}

	@Override
	public Object convertToMongoDbDocument(Message protobufMessage) throws Exception {
		return null;
	}

	@Override
	protected Message convertToProtbuf(Builder messageBuilder, org.bson.Document mongoDbDocument) throws Exception {
		String attrName = idField.getJsonName();
		Object attrVal = mongoDbDocument.get(attrName);

		// Example: a document holding id 42 finds the entry under "42" and the builder takes that
		// message's fields; a missing id, or one absent from the map, converts the stored fields
		// instead.
		if (attrVal != null) {
			Message resolvedObject = resolvedMessagesById.get(attrVal.toString());
			if (resolvedObject != null) {
				messageBuilder.mergeFrom(resolvedObject);
				return messageBuilder.build();
			}
		}

		return super.convertToProtbuf(messageBuilder, mongoDbDocument);
	}
}

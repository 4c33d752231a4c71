/*
 * Turns a MongoDB document into a Protobuf message while swapping stored references for objects
 * that were already fetched. The constructor builds one SingleTypeRefReplacingDocumentConverter
 * per referred type from the resolved map. It hands them as extra converters to a
 * DefaultDocumentConverter, which does the actual conversion.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.read;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.DefaultDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.DocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.TypedDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.ReferenceInfo;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A document converter that can replace references in documents for different types with their resolved referred objects
 */
public class MultipleTypeRefReplacer {

	private static final Logger logger = LoggerFactory.getLogger(MultipleTypeRefReplacer.class);

	/**
	 * Built once in the constructor and reused by every convertToProtbuf call, so the resolved
	 * objects stay fixed for the lifetime of this replacer.
	 */
	final DocumentConverter theConverter;

	/**
	 * @param resolvedObjectsByTypeAndId map containing the converted and resolved objects which should be part of the mapping result
	 */
	public MultipleTypeRefReplacer(Map<ReferenceInfo, Map<String, Message>> resolvedObjectsByTypeAndId) {
		// An empty resolved map yields no extra converters, so conversion falls back to plain
		// default handling.
		Collection<TypedDocumentConverter> additionalConverters = new LinkedList<>();
		for (Entry<ReferenceInfo, Map<String, Message>> e : resolvedObjectsByTypeAndId.entrySet()) {
			Descriptor d = e.getKey().getReferenceMessageType();
			FieldDescriptor idField = e.getKey().getReferredStorelet().getIdAttrDescriptor();
			Map<String, Message> resolvedReferences = e.getValue();

			// Each converter is tied to the referred message type and matches documents by that
			// type's id field.
			additionalConverters.add(new SingleTypeRefReplacingDocumentConverter(d, idField, resolvedReferences));
		}
		theConverter =  new DefaultDocumentConverter(additionalConverters);
	}

	public Message convertToProtbuf(Builder messageBuilder, org.bson.Document mongoDbDocument) throws Exception {
		return theConverter.convertToProtbuf(messageBuilder, mongoDbDocument);
	}

}

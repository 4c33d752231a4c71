/*
 * Builds one document converter that writes a message to MongoDB with its referenced objects
 * replaced by their stored IDs. For each reference type in the given map, the constructor creates
 * a SingleTypeReferredObjectReplacingDocumentConverter. That converter holds the type's id field
 * and its message-to-ID map. All of them go as additional converters into a single
 * DefaultDocumentConverter. convertToMongoDb only delegates to that converter.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.write;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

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

public class MultipleTypeReferredObjectReplacer {

	private final static Logger logger = LoggerFactory.getLogger(MultipleTypeReferredObjectReplacer.class);

	final DocumentConverter theConverter;

	/**
	 * The id field is taken from the referred store of each ReferenceInfo. An empty map still
	 * yields a DefaultDocumentConverter, just with no additional converters.
	 */
	public MultipleTypeReferredObjectReplacer(Map<ReferenceInfo, Map<Message, String>> createdIdsByType) {
		Collection<TypedDocumentConverter> additionalConverters = new LinkedList<>();
		for (Entry<ReferenceInfo, Map<Message, String>> e : createdIdsByType.entrySet()) {
			Descriptor d = e.getKey().getReferenceMessageType();
			FieldDescriptor idField = e.getKey().getReferredStorelet().getIdAttrDescriptor();
			Map<Message, String> createdIds = e.getValue();
			additionalConverters.add(new SingleTypeReferredObjectReplacingDocumentConverter(d, idField, createdIds));
		}
		theConverter = new DefaultDocumentConverter(additionalConverters);
	}

	@SuppressWarnings("unchecked")
	protected Object convertToMongoDb(Message protobufMessage) throws Exception {
		return theConverter.convertToMongoDbDocument(protobufMessage);
	}

}

/*
 * Converts a main message for MongoDB in three ordered steps. It collects the referenced
 * sub-messages, writes them to their referred stores to obtain IDs, then converts the main message
 * with those sub-messages replaced by ID documents. The order is required because the replacement
 * step looks up IDs that exist only after writing. Reading back through this converter is not
 * supported.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.write;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.api.WriterOptions;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.AbstractDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.ReferenceInfo;
import de.zalratia.platform.hn.pl.persistence.impl.util.MultiValueMap;

import java.util.Collection;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A converter of the main object, replacing referenced objects with the IDs of those objects
 */
public class ReferredObjectReplacingDocumentConverter extends AbstractDocumentConverter {

	private static Logger logger = LoggerFactory.getLogger(ReferredObjectReplacingDocumentConverter.class);
	private final Collection<ReferenceInfo> storeReferences;
	private final WriterOptions writerOptions;

	public ReferredObjectReplacingDocumentConverter(Collection<ReferenceInfo> references, WriterOptions writerOptions) {
		super(logger);
		this.storeReferences = references;
		this.writerOptions = writerOptions;
	}

	@Override
	protected Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {
		// Only the write direction is offered; reading a document through this converter always
		// fails with OperationNotSupportedException.
		throw new OperationNotSupportedException("convertToProtbuf");
	}

	@Override
	public Object convertToMongoDbDocument(Message protobufMessage) throws Exception {
		// gather references objects
		ReferredObjectCollector referredObjectCollector = new ReferredObjectCollector(storeReferences);
		// Collector and writer are created anew on each call, so nothing is kept between
		// conversions; both share the same ReferenceInfo collection.
		ReferredObjectWriter referredObjectWriter = new ReferredObjectWriter(storeReferences, writerOptions);
		MultiValueMap<Descriptor, Message> referencedObjects = referredObjectCollector.collectReferencedObjectsFromProtobuf(protobufMessage);

		// write to referred stores
		Map<ReferenceInfo, Map<Message, String>> referredObjectsWithIds = referredObjectWriter
				.writeReferredObjects(referencedObjects);

		// replace referring objects
		MultipleTypeReferredObjectReplacer refObjReplacer = new MultipleTypeReferredObjectReplacer(
				referredObjectsWithIds);
		// The same message is converted here, and its referenced sub-messages are matched by
		// equality against the keys of the written-ID maps.
		return refObjReplacer.convertToMongoDb(protobufMessage);

	}

}

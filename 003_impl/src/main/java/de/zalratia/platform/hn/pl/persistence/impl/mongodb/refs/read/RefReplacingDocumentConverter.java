/*
 * Reads a MongoDB document into a Protobuf message with its references resolved. Each read runs
 * three steps in order. First, ReferenceCollector walks the document and its nested message
 * documents for the id fields of the known referred storelets. Next, ReferenceResolver fetches
 * those ids from each storelet. Finally, MultipleTypeRefReplacer converts the document with the
 * fetched objects in place of the stored references.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.read;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Message.Builder;

import de.zalratia.platform.hn.pl.persistence.api.ReaderOptions;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter.AbstractDocumentConverter;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.ReferenceInfo;
import de.zalratia.platform.hn.pl.persistence.impl.util.MultiValueMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefReplacingDocumentConverter extends AbstractDocumentConverter {

	private static Logger logger = LoggerFactory.getLogger(RefReplacingDocumentConverter.class);

	private final Collection<ReferenceInfo> storeReferences;
	private final ReaderOptions readerOptions;
	/**
	 * Id field descriptors of every referred storelet, computed once here; ReferenceCollector
	 * treats a field as a reference only if it is one of these.
	 */
	private final FieldDescriptor[] referenceFields;

	public RefReplacingDocumentConverter(Collection<ReferenceInfo> references, ReaderOptions readerOptions) {
		super(logger);
		storeReferences = references;
		this.readerOptions = readerOptions;

		Collection<FieldDescriptor> refFields = new ArrayList<>();
		for (ReferenceInfo info : references) {
			refFields.add(info.getReferredStorelet().getIdAttrDescriptor());
		}
		referenceFields = refFields.toArray(new FieldDescriptor[refFields.size()]);
	}

	@Override
	protected Message convertToProtbuf(Builder messageBuilder, org.bson.Document mongoDbDocument) throws Exception {
		// The collector, resolver and replacer are created anew on every call, so nothing fetched
		// is shared between reads.
		ReferenceCollector referenceCollector = new ReferenceCollector(referenceFields);
		Descriptor currentType = messageBuilder.getDescriptorForType();
		MultiValueMap<Descriptor, String> collectedReferenceIds = referenceCollector.collectReferences(mongoDbDocument, currentType);

		ReferenceResolver referenceResolver = new ReferenceResolver(storeReferences, readerOptions);
		// A type whose fetch fails or finds nothing is left out of this map, so its references
		// stay as they were stored.
		Map<ReferenceInfo, Map<String, Message>> resolvedReferences = referenceResolver.resolveReferences(collectedReferenceIds);

		MultipleTypeRefReplacer refReplacer = new MultipleTypeRefReplacer(resolvedReferences);

		return refReplacer.convertToProtbuf(messageBuilder, mongoDbDocument);
	}

	@Override
	public Object convertToMongoDbDocument(Message protobufMessage) throws Exception {
		// Writing is not supported; this converter only reads.
		throw new OperationNotSupportedException("convertToMongoDbDocument");
	}
}

package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.read;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.api.ReaderOptions;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStorelet;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStorelet.Reader;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.ReferenceInfo;
import de.zalratia.platform.hn.pl.persistence.impl.util.MultiValueMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceResolver {

	private static Logger logger = LoggerFactory.getLogger(ReferenceResolver.class);


	/**
	 * One entry per referred message type; if two references share a type, the later one wins.
	 */
	final Map<Descriptor, ReferenceInfo> storeReferencesByDescriptor;
	final ReaderOptions readerOptions;

	public ReferenceResolver(Collection<ReferenceInfo> references, ReaderOptions readerOptions) {
		this.readerOptions = readerOptions;

		Map<Descriptor, ReferenceInfo> refInfoByDescriptor = new HashMap<>();
		for (ReferenceInfo refInfo : references) {
			refInfoByDescriptor.put(refInfo.getReferenceMessageType(), refInfo);
		}
		storeReferencesByDescriptor = refInfoByDescriptor;
	}

	/**
	 * @param idsByType collected ids of resources by type
	 * @return Map mapping from reference info to resolved referred objects (id to message)
	 */
	public Map<ReferenceInfo, Map<String /* id */, Message>> resolveReferences(MultiValueMap<Descriptor, String> idsByType) {
		// A type is left out when its fetch fails or finds nothing, so references of that type
		// stay as stored.
		Map<ReferenceInfo, Map<String, Message>> resolvedReferences = new HashMap<>();

		for (Entry<Descriptor, Set<String>> e : idsByType.entrySet()) {
			Descriptor type = e.getKey();
			Set<String> ids = e.getValue();
			ReferenceInfo refInfo = storeReferencesByDescriptor.get(type);
			MongoStorelet<?,?> store = refInfo.getReferredStorelet();

			if (store == null)
				continue;

			// Null signals a failed fetch, distinct from an empty result.
			Map<String, Message> objectsById = fetchReferredObjects(store, ids);
			if (objectsById == null || objectsById.isEmpty()) {
				continue;
			}

			resolvedReferences.put(refInfo, objectsById);
		}
		return resolvedReferences;
	}

	/**
	 * Fetch resources from the (mongoDB) storage
	 *
	 * @param store The storelet in which the resources shall be resolved
	 * @param ids Collection of ids of resources that shall be resolved
	 * @return Map mapping the ids of found resources to the messages. Null if an error occurred
	 */
	public Map<String, Message> fetchReferredObjects(MongoStorelet<?,?> store, Collection<String> ids) {
		FieldDescriptor idField = store.getIdAttrDescriptor();
		Reader<?> reader = store.createReader(readerOptions);
		try {
			Iterator<?> documentsByIds = reader.findDocumentsByIds(ids);

			Map<String, Message> objectsById = new HashMap<>();
			while (documentsByIds.hasNext()) {
				Message m = (Message) documentsByIds.next();
				Object idValue = m.getField(idField);
				objectsById.put(idValue.toString(), m);
			}

			return objectsById;
		} catch (Exception e1) {
			// Any exception is logged and reported as null, so one failing store does not stop
			// resolution of the others.
			logger.error("Could not fetch objects in store {}", store);
			return null;
		}
	}
}

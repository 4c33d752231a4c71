/*
 * Walks a protobuf message tree and gathers the sub-messages whose type is one of the configured
 * reference types, grouped by descriptor in a MultiValueMap. The walk is recursive:
 * collectReferencedObjectsFromProtobuf calls itself for each message-typed field and merges each
 * child result into its own map.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.write;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.ReferenceInfo;
import de.zalratia.platform.hn.pl.persistence.impl.util.MultiValueMap;

import java.util.Collection;
import java.util.List;
import java.util.Map.Entry;

public class ReferredObjectCollector {

	private final Collection<ReferenceInfo> storeReferences;

	public ReferredObjectCollector(Collection<ReferenceInfo> references) {
		this.storeReferences = references;
	}

	public MultiValueMap<Descriptor, Message> collectReferencedObjectsFromProtobuf(Message protoMessage) {
		MultiValueMap<Descriptor, Message> referencedObjects = new MultiValueMap<>();
		Descriptor descriptor = protoMessage.getDescriptorForType();
		// A message of a reference type is collected whole and its own fields are not searched, so
		// references nested inside a referenced object are not gathered. If the root message
		// itself is a reference type, the result holds only that root.
		boolean isRefType = storeReferences.stream().anyMatch((r) -> r.getReferenceMessageType().equals(descriptor));
		if (isRefType) {
			referencedObjects.addSingle(descriptor, protoMessage);
			return referencedObjects;
		}
		// check every message field for the reference type
		// and collect the referenced objects found in it
		for (Entry<FieldDescriptor, Object> fieldEntry : protoMessage.getAllFields().entrySet()) {
			FieldDescriptor fd = fieldEntry.getKey();
			Object fieldValue = fieldEntry.getValue();
			FieldDescriptor.Type fieldType = fd.getType();
			switch (fieldType) {
			case MESSAGE:
				// getAllFields returns only fields that are set, and a repeated message field
				// comes back as a List, so each of its elements is searched on its own.
				if (fieldValue instanceof List) {
					List<?> values = (List<?>) fieldValue;
					for (Object val : values) {
						MultiValueMap<Descriptor, Message> moreObjs = collectReferencedObjectsFromProtobuf((Message) val);
						referencedObjects.mergeAll(moreObjs);
					}
				} else {
					MultiValueMap<Descriptor, Message> moreObjs = collectReferencedObjectsFromProtobuf((Message) fieldValue);
					referencedObjects.mergeAll(moreObjs);
				}
				break;
			// Scalar, enum, string and bytes fields cannot hold references and are skipped.
			default:
			}
		}

		return referencedObjects;
	}

}

package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.read;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;

import de.zalratia.platform.hn.pl.persistence.impl.util.MultiValueMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ReferenceCollector {


	private final Collection<FieldDescriptor> refFields;

	public ReferenceCollector(FieldDescriptor ... refs) {
		refFields = Arrays.asList(refs);
	}

	/**
	 *
	 * @param mongoDbDocument the document in which references shall be collected
	 * @param type descriptor of the type of the current object
	 * @return map of all references found, mapped to their types.For every type the ids are collected in a collection
	 */
	public MultiValueMap<Descriptor, String> collectReferences(org.bson.Document mongoDbDocument, Descriptor type) {
		MultiValueMap<Descriptor, String> ids = new MultiValueMap<>();
		for (FieldDescriptor fd : type.getFields()) {

			// Documents are keyed by the protobuf JSON field name, not the proto field name.
			String jsonAttr = fd.getJsonName();
			if (!mongoDbDocument.containsKey(jsonAttr)) {
				continue;
			}

			Object fieldValue = mongoDbDocument.get(jsonAttr);
			Type fieldType = fd.getType();

			// A listed field is the id field of a referred type, so the current message is itself
			// a reference. Its id is recorded under its own type, and scanning of its other fields
			// continues.
			if (refFields.contains(fd)) {
				ids.addSingle(type, fieldValue.toString());
			} else { // not a reference field
				switch (fieldType) {
				// Only message fields, single or repeated, can nest further references; repeated
				// elements are read one by one. Values not stored as documents, such as the date
				// of a Timestamp, hold none.
				case MESSAGE:
					if (fieldValue instanceof List) {
						List<?> values = (List<?>) fieldValue;
						for (Object value : values) {
							if (!(value instanceof org.bson.Document))
								continue;
							MultiValueMap<Descriptor, String> moreIds = collectReferences((org.bson.Document) value, fd.getMessageType());
							ids.mergeAll(moreIds);
						}
					} else if (fieldValue instanceof org.bson.Document) {
						MultiValueMap<Descriptor, String> moreIds = collectReferences((org.bson.Document) fieldValue, fd.getMessageType());
						ids.mergeAll(moreIds);
					}
					break; // fieldType == MESSAGE
				default: // do nothing, since this fieldType can not contain a reference
				}
			}
		}
		return ids;
	}

}

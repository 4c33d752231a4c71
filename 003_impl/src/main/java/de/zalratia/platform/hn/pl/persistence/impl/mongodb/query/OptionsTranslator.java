package de.zalratia.platform.hn.pl.persistence.impl.mongodb.query;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import de.zalratia.platform.hn.pl.persistence.api.QueryOptions;
import de.zalratia.platform.hn.pl.query.InvalidQueryException;

import java.util.LinkedList;
import java.util.List;

import org.bson.conversions.Bson;

/**
 * Turns QueryOptions into MongoDB projection and sort documents for one protobuf message type.
 */
public class OptionsTranslator {

	/**
	 * The descriptor for the type that is the subject of the queries built
	 * from these query options.
	 */
	private final Descriptor protobufDescriptor;

	private final QueryOptions options;


	public OptionsTranslator(QueryOptions options, Descriptors.Descriptor protoDescriptor) {
		this.protobufDescriptor = protoDescriptor;
		this.options = options;
	}


	/**
	 * Translate between the attribute names used in the matching protocol
	 * buffer descriptor and the (json) attribute names used in MongoDB.
	 * Null or empty names are skipped.
	 *
	 * @return the list of MongoDB attribute names, or <code>null</code> if the
	 *         given list is <code>null</code>.
	 */
	protected List<String> translateAttributeNames(List<String> protoFieldNames) {

		if (protoFieldNames == null) {
			return null;
		}

		List<String> mongoAttrNames = new LinkedList<>();

		for (String pfn : protoFieldNames) {
			if (pfn == null || pfn.isEmpty()) {
				continue;
			}

			// Only direct fields of the type are looked up. Unlike SelectorDescription, a dotted
			// name is not split into parts.
			FieldDescriptor fd = protobufDescriptor.findFieldByName(pfn);
			if (null == fd) {
				throw new InvalidQueryException("'" + pfn + "' is not a valid attribute name for type " + protobufDescriptor.getFullName());
			}

			// Stored documents use JSON names, e.g. a proto field "created_at" is addressed as
			// "createdAt".
			String mongoAttr = fd.getJsonName();
			mongoAttrNames.add(mongoAttr);
		}

		return mongoAttrNames;
	}


	/**
	 * MongoDB query filter for projections
	 */
	public Bson projections() {
		List<Bson> projections = new LinkedList<>();

		List<String> selectedAttributes = translateAttributeNames(options.getSelectedAttributes());
		List<String> deselectedAttributes = translateAttributeNames(options.getDeselectedAttributes());

		if (!selectedAttributes.isEmpty()) {
			projections.add(Projections.include(selectedAttributes));
		}

		if (!deselectedAttributes.isEmpty()) {
			projections.add(Projections.exclude(deselectedAttributes));
		}

		// nothing to do? return null
		if (projections.isEmpty()) {
			// Null means no projection at all, and callers must handle it.
			return null;
		}

		Bson projection = Projections.fields(projections);
		return projection;
	}


	/**
	 * MongoDB query filter for sorting
	 */
	public Bson sorts() {
		List<Bson> sorts = new LinkedList<>();

		List<String> ascendingSortedAttributes = translateAttributeNames(options.getAscendingSortedAttributes());
		List<String> descendingSortedAttributes = translateAttributeNames(options.getDescendingSortedAttributes());

		if (!ascendingSortedAttributes.isEmpty()) {
			// All ascending keys come before all descending keys in the combined sort. The order
			// in which options mixed the two directions is not kept.
			sorts.add(Sorts.ascending(ascendingSortedAttributes));
		}

		if (!descendingSortedAttributes.isEmpty()) {
			sorts.add(Sorts.descending(descendingSortedAttributes));
		}

		// nothing to do? return null
		if (sorts.isEmpty()) {
			// Null means no sort order at all, and callers must handle it.
			return null;
		}

		Bson sortQuery = Sorts.orderBy(sorts);
		return sortQuery;
	}

}

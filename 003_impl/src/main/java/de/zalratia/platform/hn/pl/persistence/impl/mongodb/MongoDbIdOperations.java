/*
 * Converts id strings into MongoDB id values and builds equality filters on the id attribute,
 * using the id field descriptor held by the base class.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

import com.google.protobuf.Descriptors;
import com.mongodb.client.model.Filters;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.util.MongoDbUtils;
import de.zalratia.platform.hn.pl.persistence.util.IdOperations;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class MongoDbIdOperations extends IdOperations
{

	public MongoDbIdOperations(Descriptors.FieldDescriptor idAttrDescriptor)
	{
		super(idAttrDescriptor);
	}


	protected Object asMongoDbIdValue(String idAsString)
	{
		// Without a user-defined id, the string must be an ObjectId in hex form; the ObjectId
		// constructor rejects any other text with an IllegalArgumentException.
		if (! isUserDefinedId()) {
			return new ObjectId(idAsString);
		}

		// A user-defined id is converted according to the type of its protobuf field.
		Object idValue = MongoDbUtils.convertStringToMongoValue(getIdAttrDescriptor(), idAsString);

		return idValue;
	}

	public Object getId(Document mongoDbDoc)
	{
	  return mongoDbDoc.get(getIdAttributeName());
	}

	public Bson idIsEqualTo(String idAsString)
	{
		return Filters.eq(getIdAttributeName(), asMongoDbIdValue(idAsString));
	}


	/**
	 * Matches the value exactly as given, with no conversion, unlike the String overload.
	 */
	public Bson idIsEqualTo(Object id)
	{
		return Filters.eq(getIdAttributeName(), id);
	}

}

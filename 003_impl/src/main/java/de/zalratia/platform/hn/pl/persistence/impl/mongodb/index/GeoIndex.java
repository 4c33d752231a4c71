/*
 * Defines a 2dsphere geospatial index on one protobuf field or a nested field path.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.index;

import com.google.protobuf.Descriptors;
import com.mongodb.client.model.IndexOptions;

import org.bson.Document;

public class GeoIndex extends StdIndex {
    public GeoIndex(Descriptors.FieldDescriptor indexedField)  {
        super(indexedField, null); // sort order is ignored for 2dsphere index
    }

    public GeoIndex(Descriptors.FieldDescriptor[] path) {
        super(path);
    }

    @Override
    public Document getIndexKeys() {
        // The key value is "2dsphere" in place of 1 or -1, for example {"location": "2dsphere"}.
        Document keys = new Document(getFieldPath(), "2dsphere");
        return keys;
    }

    @Override
    public IndexOptions getIndexOptions() {
        // Requests version 2 of the 2dsphere index.
        IndexOptions indexOptions = new IndexOptions().sphereVersion(2);
        return indexOptions;
    }
}

/*
 * Defines a single-field ascending or descending MongoDB index, addressing the field by a dotted
 * path built from protobuf field descriptors. Subclasses such as the geo index reuse the path and
 * replace the key value.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.index;

import com.google.protobuf.Descriptors;
import com.mongodb.client.model.IndexOptions;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.IndexSortOrder;

import org.bson.Document;

public class StdIndex implements IndexDef {
    private final String fieldPath;
    /**
     * May be null when a subclass does not use a sort order.
     */
    private final IndexSortOrder sortOrder;

    public StdIndex(Descriptors.FieldDescriptor descriptor, IndexSortOrder sortOrder)  {
        this(new Descriptors.FieldDescriptor[] { descriptor }, sortOrder);
    }

    public StdIndex(Descriptors.FieldDescriptor[] path, IndexSortOrder sortOrder) {
        this.fieldPath = toPath(path);
        this.sortOrder = sortOrder;
    }

    protected StdIndex(Descriptors.FieldDescriptor[] path) {
        this(path, null);
    }

    protected String getFieldPath() {
        return fieldPath;
    }

    @Override
    public Document getIndexKeys() {
        // Only ASC maps to 1; DESC and null both map to -1.
        int sortOrderAsInt = (sortOrder == IndexSortOrder.ASC) ? 1 : -1;
        Document keys = new Document(fieldPath, sortOrderAsInt);
        return keys;
    }

    @Override
    public IndexOptions getIndexOptions() {
        return new IndexOptions();
    }

    /**
     * Joins the JSON names of the fields with dots, for example fields address and geo_point give
     * "address.geoPoint", since protobuf JSON names are lowerCamelCase by default. An empty array
     * gives an empty string.
     */
    protected String toPath(Descriptors.FieldDescriptor[] path) {
        String pathAsString = "";

        for(Descriptors.FieldDescriptor d : path) {
            // The dot goes before every name except the first, so no leading or trailing dot
            // appears.
            if( ! pathAsString.isEmpty()) {
                pathAsString = pathAsString + ".";
            }
            pathAsString = pathAsString + d.getJsonName();
        }

        return pathAsString;
    }
}

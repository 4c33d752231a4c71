/*
 * Defines a MongoDB index by its key document and creation options.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.index;

import com.mongodb.client.model.IndexOptions;

import org.bson.Document;

public interface IndexDef {
    Document getIndexKeys();
    IndexOptions getIndexOptions();
}

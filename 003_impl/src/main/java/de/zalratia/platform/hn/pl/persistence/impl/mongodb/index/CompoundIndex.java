/*
 * Builds one compound MongoDB index from several index definitions by merging their key documents
 * in order.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.index;

import com.mongodb.client.model.IndexOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class CompoundIndex implements IndexDef
{
    List<IndexDef> comprisingIndexes;

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array.
     */
    public CompoundIndex(IndexDef... indexDefs) {
        comprisingIndexes = Arrays.asList(indexDefs);
    }

    @Override
    public Document getIndexKeys() {
        Document keys = new Document();
        // Key order in a compound index matters, so keys are appended in the order the definitions
        // were passed. A key seen twice keeps its first position but takes the later value.
        for( IndexDef def : comprisingIndexes) {
            Document subKey = def.getIndexKeys();
            for(Map.Entry<String,Object> entry : subKey.entrySet()) {
                keys.append( entry.getKey(), entry.getValue());
            }
        }
        return keys;
    }

    @Override
    public IndexOptions getIndexOptions() {
        // Returns default options; the comprising definitions' own options are not consulted.
        return new IndexOptions();
    }
}

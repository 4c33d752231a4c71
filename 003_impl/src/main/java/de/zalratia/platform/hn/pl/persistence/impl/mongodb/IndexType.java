package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

/**
 * Kind of MongoDB index. The comments name the query form each kind serves.
 */
public enum IndexType {
	STD, 	// standard/basic index
	TEXT,   // $text: { $search: "..." }
	GEO,    // $geoWithin: { ... }
	TTL 	// time to live
}

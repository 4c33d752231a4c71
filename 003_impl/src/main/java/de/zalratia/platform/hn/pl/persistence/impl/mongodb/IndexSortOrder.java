/*
 * Sort directions for index fields: ascending or descending.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

public enum IndexSortOrder
{
	ASC,    // (+)
	DESC	// (-)
}

/*
 * Registry of per-kind geometry converters, searched linearly either by GeoJSON type string
 * (reading) or by Geometry oneof case (writing). Converters stay in insertion order and the first
 * match wins, so a second converter for the same kind is never reached. An unknown kind yields
 * null.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import java.util.Collection;
import java.util.LinkedList;

import odil_types.geodesy.GeometryOuterClass;

public class GeoDocumentConverters {
	private Collection<AbstractGeoDocumentConverter> geoDocumentConverters;

	public GeoDocumentConverters() {
		this.geoDocumentConverters = new LinkedList<>();
	}

	/**
	 * Copies the given collection, so later changes to the caller's collection do not reach the
	 * registry.
	 */
	public GeoDocumentConverters(Collection<AbstractGeoDocumentConverter> abstractGeoDocumentConverters) {
		this.geoDocumentConverters = new LinkedList<>(abstractGeoDocumentConverters);
	}

	protected Collection<AbstractGeoDocumentConverter> getGeoDocumentConverters() {
		return geoDocumentConverters;
	}

	/**
	 * Returns this so registrations can be chained.
	 */
	public GeoDocumentConverters add(AbstractGeoDocumentConverter c) {
		geoDocumentConverters.add(c);
		return this;
	}

	public boolean isGeometryCollectionType(String geoType) {
		return GeoData.GEOMETRYCOLLECTION_TYPE.equals(geoType);
	}

	public GeoDocumentConverter getGeoConverterByType(String geoType) {
		for (GeoDocumentConverter c : getGeoDocumentConverters()) {
			if (c.getGeoType().equals(geoType)) {
				return c;
			}
		}
		return null;
	}

	public GeoDocumentConverter getConverterByEnum(GeometryOuterClass.Geometry.GeometryCase geoEnum) {
		for (GeoDocumentConverter c : getGeoDocumentConverters()) {
			if (c.getGeometryCase() == geoEnum) {
				return c;
			}
		}
		return null;
	}

}

/*
 * Checks that Place documents holding every geometry kind, geometry collections, features and
 * timestamps come back unchanged after a write and read through the "place" store. It also checks
 * that they are stored as GeoJSON subdocuments and BSON dates, and that ensureIndex creates
 * descending, 2dsphere and compound indexes. Each test gets a fresh in-memory MongoDB from the
 * MongoStandIn rule and a store wired in setUp. Round trips go through storeAndReadBack, while the
 * stored form and the indexes are read directly with the rule's driver client.
 */
package de.zalratia.platform.hn.pl.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalratia.platform.hn.pl.persistence.api.OdilDocumentStoreApi;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.IndexSortOrder;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStorelet;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStoreletFactoryImpl;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.index.CompoundIndex;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.index.GeoIndex;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.index.StdIndex;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.Place;
import de.zalratia.platform.hn.pl.persistence.impl.test.TestDocuments.PlaceList;
import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import odil_types.geodesy.CoordinateOuterClass.Coordinate;
import odil_types.geodesy.FeatureOuterClass.Feature;
import odil_types.geodesy.GeometryOuterClass.Geometry;
import odil_types.geodesy.Geometrycollection.GeometryCollection;
import odil_types.geodesy.LinestringOuterClass.Linestring;
import odil_types.geodesy.Multilinestring.MultiLinestring;
import odil_types.geodesy.Multipoint.MultiPoint;
import odil_types.geodesy.Multipolygon.MultiPolygon;
import odil_types.geodesy.PolygonOuterClass.Polygon;

import org.bson.Document;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * J6: geodata and time stored as MongoDB expects them, and indexes.
 */
public class GeoDataTest {

	@Rule
	public MongoStandIn mongo = new MongoStandIn();

	private OdilDocumentStoreApi places;

	@Before
	public void setUp() throws Exception {
		// Maps store id "place" to database "docs" and collection "places", with Place as the
		// document type, PlaceList as the list type and the id field as identity; mongo.provider
		// also keeps the registry for the index test.
		places = mongo.provider(new MongoStoreletFactoryImpl<>("place", "docs", "places", Place.class, PlaceList.class,
				Place.getDescriptor().findFieldByName("id"))).getStoreById("place");
	}

	/**
	 * Longitude comes first, matching the GeoJSON order [lon, lat] asserted in
	 * storedFormIsGeoJsonAndDate.
	 */
	private static Coordinate at(double lon, double lat) {
		return Coordinate.newBuilder().setLon(lon).setLat(lat).build();
	}

	/**
	 * Arguments are read in pairs, so line(1, 2, 3, 4) yields (1,2),(3,4); an odd count makes
	 * lonLat[i + 1] throw ArrayIndexOutOfBoundsException.
	 */
	private static Linestring line(double... lonLat) {
		Linestring.Builder line = Linestring.newBuilder();
		for (int i = 0; i < lonLat.length; i += 2) {
			line.addCoordinates(at(lonLat[i], lonLat[i + 1]));
		}
		return line.build();
	}

	/**
	 * Both rings are closed: the 10 by 10 square ends at (0,0) again, and the triangular hole
	 * (2,2),(4,2),(4,4) returns to (2,2).
	 */
	private static Polygon polygonWithHole() {
		return Polygon.newBuilder().setOuterRing(line(0, 0, 10, 0, 10, 10, 0, 10, 0, 0))
				.addHoles(line(2, 2, 4, 2, 4, 4, 2, 2)).build();
	}

	/**
	 * Builds a new list with one geometry per kind; tests pick by index, where 0 is the point
	 * (13.4, 52.5), 2 the linestring and 4 the polygon with a hole.
	 */
	private static List<Geometry> allKinds() {
		return Arrays.asList(
				Geometry.newBuilder().setCoordinate(at(13.4, 52.5)).build(),
				Geometry.newBuilder().setMultipoint(MultiPoint.newBuilder().addCoordinates(at(1, 2)).addCoordinates(at(3, 4))).build(),
				Geometry.newBuilder().setLinestring(line(1, 2, 3, 4, 5, 6)).build(),
				Geometry.newBuilder().setMultilinestring(MultiLinestring.newBuilder().addCoordinates(line(1, 2, 3, 4))
						.addCoordinates(line(5, 6, 7, 8))).build(),
				Geometry.newBuilder().setPolygon(polygonWithHole()).build(),
				Geometry.newBuilder().setMultipolygon(MultiPolygon.newBuilder().addPolygons(polygonWithHole())
						.addPolygons(Polygon.newBuilder().setOuterRing(line(20, 20, 30, 20, 30, 30, 20, 20)))).build());
	}

	/**
	 * The writer returns the document with its assigned id, and reading that id back as a string
	 * fetches it from the database, so the comparison covers the conversion in both directions.
	 */
	private Place storeAndReadBack(Place place) throws Exception {
		Place stored = (Place) places.createWriter().addDocumentToCollection(place);
		return (Place) places.createReader().findDocumentById(String.valueOf(stored.getId()));
	}

	@Test
	public void geometriesCollectionsFeaturesAndTimeReadBackEqual() throws Exception {
		for (Geometry geometry : allKinds()) {
			Place place = Place.newBuilder().setGeometry(geometry).build();
			// The input had no id and the store assigned one, so the id is cleared before
			// comparing; every other field must match.
			assertEquals(place, storeAndReadBack(place).toBuilder().clearId().build());
		}
		// An altitude as a third coordinate value must survive as well.
		Place high = Place.newBuilder().setGeometry(Geometry.newBuilder().setCoordinate(at(13.4, 52.5).toBuilder().setAlt(34.5))).build();
		assertEquals(high, storeAndReadBack(high).toBuilder().clearId().build());
		// Combines a collection, a feature with properties and an id, and a timestamp with a
		// millisecond part, so sub-second precision is checked too.
		Place place = Place.newBuilder()
				.setCollection(GeometryCollection.newBuilder().addGeometries(allKinds().get(0)).addGeometries(allKinds().get(4)))
				.setFeature(Feature.newBuilder().setId("field-7").putProperties("crop", "wheat").putProperties("owner", "x")
						.addGeometries(allKinds().get(4)))
				.setVisited(ProtobufUtils.createTimestamp(Instant.parse("2026-05-01T10:00:00.250Z"))).build();
		assertEquals(place, storeAndReadBack(place).toBuilder().clearId().build());
	}

	@Test
	public void featureWithSeveralGeometriesReadsBackEqual() throws Exception {
		// A feature holding two geometries of different kinds, a point and a linestring.
		Place place = Place.newBuilder().setFeature(Feature.newBuilder().addGeometries(allKinds().get(0))
				.addGeometries(allKinds().get(2))).build();

		assertEquals(place, storeAndReadBack(place).toBuilder().clearId().build());
	}

	@Test
	public void storedFormIsGeoJsonAndDate() throws Exception {
		Instant visited = Instant.parse("2026-05-01T10:00:00.250Z");
		places.createWriter().addDocumentToCollection(Place.newBuilder().setGeometry(allKinds().get(0))
				.setFeature(Feature.newBuilder().setId("f").addGeometries(allKinds().get(2)).addGeometries(allKinds().get(0)))
				.setVisited(ProtobufUtils.createTimestamp(visited)).build());

		// Reads the raw BSON past the store's conversion; first() is enough because only one
		// document was written.
		Document stored = mongo.client().getDatabase("docs").getCollection("places").find().first();

		// The point is stored as a GeoJSON object, type Point with coordinates [13.4, 52.5].
		assertEquals(new Document("type", "Point").append("coordinates", Arrays.asList(13.4, 52.5)), stored.get("geometry"));
		Document feature = stored.get("feature", Document.class);
		assertEquals("Feature", feature.get("type"));
		assertEquals("f", feature.get("id"));
		// A feature with several geometries keeps them as one GeometryCollection under "geometry".
		assertEquals("GeometryCollection", feature.get("geometry", Document.class).get("type"));
		// The timestamp is stored as a BSON date equal to the Instant, milliseconds included.
		assertEquals(Date.from(visited), stored.get("visited"));
	}

	@Test
	public void ensureIndexCreatesStandardGeoAndCompoundIndexes() throws Exception {
		// The registry kept by mongo.provider in setUp.
		MongoStorelet<?, ?> storelet = mongo.getRegistry().getStoreletById("place");

		// DESC shows up as key value -1, ASC as 1.
		storelet.ensureIndex(new StdIndex(Place.getDescriptor().findFieldByName("visited"), IndexSortOrder.DESC));
		storelet.ensureIndex(new GeoIndex(Place.getDescriptor().findFieldByName("geometry")));
		storelet.ensureIndex(new CompoundIndex(new StdIndex(Place.getDescriptor().findFieldByName("id"), IndexSortOrder.ASC),
				new StdIndex(Place.getDescriptor().findFieldByName("visited"), IndexSortOrder.ASC)));

		// Collects the key document of every index, so the default _id index is in the list too;
		// the list is the assertion message on failure.
		List<Object> keys = mongo.client().getDatabase("docs").getCollection("places").listIndexes()
				.map(index -> index.get("key")).into(new ArrayList<>());
		assertTrue(keys.toString(), keys.contains(new Document("visited", -1)));
		assertTrue(keys.toString(), keys.contains(new Document("geometry", "2dsphere")));
		// The compound index keys both fields under one index, id and then visited.
		assertTrue(keys.toString(), keys.contains(new Document("id", 1).append("visited", 1)));
	}
}

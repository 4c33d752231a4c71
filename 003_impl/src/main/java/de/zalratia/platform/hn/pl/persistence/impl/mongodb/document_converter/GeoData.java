/*
 * Converts between the protobuf geodesy messages (Coordinate, Linestring, Polygon, Feature) and
 * either MongoDB driver GeoJSON types or raw BSON coordinate arrays, and holds the GeoJSON
 * attribute names and type strings that the converters share. A coordinate maps to a position in
 * lon, lat order, with altitude as an optional third value. List helpers loop over the
 * single-coordinate helpers, and the linestring and polygon helpers build on the list helpers.
 * Feature conversion hands geometry to a root DocumentConverter supplied by the caller and handles
 * id and properties itself.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.GeoJsonObjectType;
import com.mongodb.client.model.geojson.Point;
import com.mongodb.client.model.geojson.PolygonCoordinates;
import com.mongodb.client.model.geojson.Position;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import odil_types.geodesy.CoordinateOuterClass.Coordinate;
import odil_types.geodesy.FeatureOuterClass;
import odil_types.geodesy.FeatureOuterClass.Feature;
import odil_types.geodesy.GeometryOuterClass.Geometry;
import odil_types.geodesy.Geometrycollection.GeometryCollection;
import odil_types.geodesy.LinestringOuterClass.Linestring;
import odil_types.geodesy.PolygonOuterClass.Polygon;

import org.bson.Document;

public class GeoData {
	public static final String TYPE_ATTR = "type";
	public static final String COORDINATES_ATTR = "coordinates";
	public static final String GEOMETRY_ATTR = "geometry";
	public static final String PROPERTIES_ATTR = "properties";
	public static final Object GEOMETRIES_ATTR = "geometries";
	public static final String ID_ATTR = "id";

	public static final String FEATURES_ATTR = "features";

	/**
	 * Type strings come from the driver's GeoJsonObjectType, so they are the same names the driver
	 * uses for these geometries. Lookups compare them by equals against a document's "type" value.
	 */
	public static final String POINT_TYPE = GeoJsonObjectType.POINT.getTypeName();
	public static final String MULTIPOINT_TYPE = GeoJsonObjectType.MULTI_POINT
			.getTypeName();
	public static final String LINESTRING_TYPE = GeoJsonObjectType.LINE_STRING
			.getTypeName();
	public static final String MULTILINESTRING_TYPE = GeoJsonObjectType.MULTI_LINE_STRING
			.getTypeName();
	public static final String POLYGON_TYPE = GeoJsonObjectType.POLYGON
			.getTypeName();
	public static final String MULTIPOLYGON_TYPE = GeoJsonObjectType.MULTI_POLYGON
			.getTypeName();
	public static final String GEOMETRYCOLLECTION_TYPE = GeoJsonObjectType.GEOMETRY_COLLECTION
			.getTypeName();

	/**
	 * Feature and FeatureCollection are plain literals; convertFeatureFromMongoDb compares the
	 * document's "type" against FEATURE_TYPE with equals.
	 */
	public static final Object FEATURE_TYPE = "Feature";
	public static final Object FEATURECOLLECTION_TYPE = "FeatureCollection";

	/**
	 * Descriptors are resolved once from the Feature message. They let the feature methods test
	 * presence with hasField and fill the builder through setField, addRepeatedField and
	 * newBuilderForField.
	 */
	public static final Descriptors.FieldDescriptor FEATURE_ID_FIELD_DESC = FeatureOuterClass.Feature.getDescriptor().findFieldByNumber(FeatureOuterClass.Feature.ID_FIELD_NUMBER);
	public static final Descriptors.FieldDescriptor FEATURE_GEOMETRIES_FIELD_DESC = FeatureOuterClass.Feature.getDescriptor().findFieldByNumber(FeatureOuterClass.Feature.GEOMETRIES_FIELD_NUMBER);
	public static final Descriptors.FieldDescriptor FEATURE_PROPERTIES_FIELD_DESC = FeatureOuterClass.Feature.getDescriptor().findFieldByNumber(FeatureOuterClass.Feature.PROPERTIES_FIELD_NUMBER);


	/**
	 * Altitude is written only when it is non-zero. Alt 0 yields [lon, lat], while alt 12.5 yields
	 * [lon, lat, 12.5]. The readers below turn a missing third value back into 0, so a zero
	 * altitude still round-trips.
	 */
	public static Position convertCoordinateToMongoDbPosition(Coordinate c) {
		double[] zValues = new double[0];
		if (c.getAlt() != 0) {
			zValues = new double[] { c.getAlt() };
		}
		Position p = new Position(c.getLon(), c.getLat(), zValues);
		return p;
	}

	public static Point convertCoordinateToMongoDbPoint(Coordinate c) {
		Point p = new Point(convertCoordinateToMongoDbPosition(c));
		return p;
	}

	/**
	 * Index 0 is longitude and index 1 is latitude, the GeoJSON order. The third value, if
	 * present, becomes altitude, otherwise 0. Fewer than two values makes get throw.
	 */
	public static Coordinate createCoordinateFromMongoDbPoint(Point point) {
		double lon = point.getCoordinates().getValues().get(0);
		double lat = point.getCoordinates().getValues().get(1);
		Coordinate coord = Coordinate.newBuilder()
			.setLon(lon)
			.setLat(lat)
			.setAlt(point.getCoordinates().getValues().size() > 2 ? point.getCoordinates().getValues().get(2) : 0)
			.build();
		return coord;
	}

	public static Coordinate createCoordinateFromMongoDbPosition(Position position) {
		double lon = position.getValues().get(0);
		double lat = position.getValues().get(1);
		Coordinate coord = Coordinate.newBuilder()
			.setLon(lon)
			.setLat(lat)
			.setAlt(position.getValues().size() > 2 ? position.getValues().get(2) : 0)
			.build();
		return coord;
	}

	/**
	 * Raw BSON arrays arrive as untyped lists, and each element is cast to double. The stored
	 * values must therefore be Double: an Integer element makes the cast throw ClassCastException.
	 * The third element is optional, as with positions.
	 */
	public static Coordinate createCoordinateFromMongoDbLonLat(List<?> valArray) {
		double lon = (double) valArray.get(0);
		double lat = (double) valArray.get(1);
		Coordinate coord = Coordinate.newBuilder()
				.setLon(lon)
				.setLat(lat)
				.setAlt(valArray.size() > 2 ? (double) valArray.get(2) : 0)
				.build();
			return coord;
		}

	/**
	 * Order is preserved, and an empty list gives an empty result.
	 */
	public static List<Coordinate> createCoordinatesFromPositions(List<Position> coordsArray) {
		List<Coordinate> coords = new LinkedList<>();
		for (int i = 0; i < coordsArray.size(); i++) {
			Position p = coordsArray.get(i);
			Coordinate c = createCoordinateFromMongoDbPosition(p);
			coords.add(c);
		}
		return coords;
	}

	/**
	 * Each inner list is one [lon, lat] or [lon, lat, alt] array. For example, [[1.0, 2.0], [3.0,
	 * 4.0, 5.0]] gives two coordinates, the second with altitude 5.0.
	 */
	public static List<Coordinate> createCoordinatesFromMongoDb(List<List<?>> coordsArray) {
		List<Coordinate> coords = new LinkedList<>();
		for (int i = 0; i < coordsArray.size(); i++) {
			List<?> coordsAsArray = coordsArray.get(i);
			Coordinate c = createCoordinateFromMongoDbLonLat(coordsAsArray);
			coords.add(c);
		}
		return coords;
	}

	public static Linestring createLineStringFromMongoDb(List<List<?>> coordsArray) {
		Linestring ls = Linestring.newBuilder()
			.addAllCoordinates(createCoordinatesFromMongoDb(coordsArray))
			.build();
		return ls;
	}

	public static Linestring createLinestringFromPositions(List<Position> positions) {
		List<Coordinate> coords = createCoordinatesFromPositions(positions);
		Linestring lineString = Linestring.newBuilder()
				.addAllCoordinates(coords)
				.build();
		return lineString;
	}

	/**
	 * Mirrors createCoordinatesFromPositions. Each zero altitude is dropped from the resulting
	 * position.
	 */
	public static List<Position> createPositionListFromCoordinates(List<Coordinate> coordinates) {
		List<Position> multiCoords = new LinkedList<>();
		for (Coordinate c : coordinates) {
			multiCoords.add(convertCoordinateToMongoDbPosition(c));
		}
		return multiCoords;
	}

	public static List<Position> createPositionListFromLinestring(Linestring lineString) {
		List<Position> positions = GeoData.createPositionListFromCoordinates(lineString.getCoordinatesList());
		return positions;
	}

	/**
	 * GeoJSON polygon layout: ring 0 is the outer boundary and every later ring is a hole. Three
	 * rings give an outer ring plus two holes, and one ring gives no holes. An empty outer list
	 * makes get(0) throw.
	 */
	public static Polygon createPolygonFromMongoDb(List<List<List<?>>> coordsArray) {
		List<List<?>> outerRing = coordsArray.get(0);
		List<Coordinate> outerRingCoords = createCoordinatesFromMongoDb(outerRing);
		Polygon.Builder builder = Polygon.newBuilder()
			.setOuterRing(Linestring.newBuilder()
				.addAllCoordinates(outerRingCoords)
				.build()
			);
		for (int i = 1; i < coordsArray.size(); i++) {
			List<Coordinate> hole = createCoordinatesFromMongoDb(coordsArray.get(i));
			builder.addHoles(Linestring.newBuilder()
				.addAllCoordinates(hole)
				.build()
			);
		}
		Polygon poly = builder.build();
		return poly;
	}

	/**
	 * Holes are converted one by one, then passed as the varargs array of PolygonCoordinates. With
	 * no holes that array is empty, so only the exterior ring is set.
	 */
	public static PolygonCoordinates createPolygonCoordinatesFromProtobuf(Polygon protobufPolygon) {
		Linestring outerRing = protobufPolygon.getOuterRing();
		List<Linestring> holes = protobufPolygon.getHolesList();
		List<List<Position>> holesAsPos = new LinkedList<List<Position>>();
		for (Linestring hole : holes) {
			holesAsPos.add(GeoData.createPositionListFromLinestring(hole));
		}
		PolygonCoordinates polyCoords = new PolygonCoordinates(
			GeoData.createPositionListFromLinestring(outerRing),
			holesAsPos.toArray(new List[0])
		);
		return polyCoords;
	}

	/**
	 * A feature with exactly one geometry stores it directly. With zero or several geometries they
	 * are wrapped in a GeometryCollection, so the single GeoJSON "geometry" field always gets one
	 * object; two geometries become a two-member collection, none an empty one. Keys are appended
	 * as type, id if present, geometry, then properties if any.
	 */
	public static Document convertFeatureFromProtobuf(Feature feature, DocumentConverter rootDocumentConverter) throws Exception {

		Object geometry = null;

		Message protoGeometry = null;
		if (feature.getGeometriesCount() != 1) {
			protoGeometry = GeometryCollection.newBuilder().addAllGeometries(feature.getGeometriesList()).build();
		} else {
			protoGeometry = feature.getGeometries(0);
		}

		geometry = rootDocumentConverter.convertToMongoDbDocument(protoGeometry);
		Document mongoFeature = new Document()
			.append(TYPE_ATTR, FEATURE_TYPE);

		// The id is written only when hasField reports it present, so no id key is appended
		// otherwise.
		if (feature.hasField(FEATURE_ID_FIELD_DESC)) {
			mongoFeature.append(ID_ATTR, feature.getId());
		}
		mongoFeature.append(GEOMETRY_ATTR, geometry);
		// The properties map is copied entry by entry into a subdocument. The "properties" key is
		// omitted entirely when the map is empty.
		if (feature.getPropertiesCount() > 0) {
			Document props = new Document();
			for (Map.Entry<String, String> entry : feature.getPropertiesMap().entrySet()) {
				props.append(entry.getKey(), entry.getValue());
			}
			mongoFeature.append(PROPERTIES_ATTR, props);
		}

		return mongoFeature;
	}

	/**
	 * Reverses convertFeatureFromProtobuf. The "type" must equal "Feature" exactly; anything else,
	 * including a missing type, throws with the whole document in the message.
	 */
	public static Feature convertFeatureFromMongoDb(Document mongoDbDocument, DocumentConverter rootDocumentConverter) throws Exception {
		String type = mongoDbDocument.getString(TYPE_ATTR);
		if (!FEATURE_TYPE.equals(type)) {
			throw new Exception("Invalid feature document. Expected " + FEATURE_TYPE + " but was " + type + ". Document:" + mongoDbDocument);
		}

		Feature.Builder messageBuilder = Feature.newBuilder();

		Object mongoGeometry = mongoDbDocument.get(GEOMETRY_ATTR);
		// A GeometryCollection is unpacked into its members, mirroring the wrapping in
		// convertFeatureFromProtobuf. A feature stored with several geometries therefore comes
		// back with the same repeated list, not with one collection.
		boolean isGeoCollection = GeometryCollectionDocumentConverter.canConvert(mongoGeometry);
		if (isGeoCollection) {
			GeometryCollection geometryCollection = (GeometryCollection) rootDocumentConverter.convertToProtbuf(
				GeometryCollection.newBuilder(), mongoGeometry);
			for (Geometry g : geometryCollection.getGeometriesList()) {
				messageBuilder.addRepeatedField(FEATURE_GEOMETRIES_FIELD_DESC, g);
			}
		} else {
			Message geometry = rootDocumentConverter.convertToProtbuf(
				Geometry.newBuilder(), mongoGeometry);
			messageBuilder.addRepeatedField(FEATURE_GEOMETRIES_FIELD_DESC, geometry);

		}


		// Whatever object is stored under "id" is set through the descriptor. Its Java type must
		// suit the field, or setField rejects it.
		Object id = mongoDbDocument.get(ID_ATTR);
		if (id != null) {
			messageBuilder.setField(FEATURE_ID_FIELD_DESC, id);
		}

		Document mongoProperties = mongoDbDocument.get(PROPERTIES_ATTR, Document.class);
		if (mongoProperties != null && !mongoProperties.isEmpty()) {
			for (Map.Entry<String, Object> entry : mongoProperties.entrySet()) {
				// converter can't convert non-proto-compliant hash maps so we create an according document
				Document protoCompliantEntry = new Document()
					.append("key", entry.getKey())
					.append("value", entry.getValue());

				// newBuilderForField on the properties field yields a map-entry builder with key
				// and value fields. Adding each built entry as a repeated element is how protobuf
				// reflection fills a map.
				Message propertyEntry = rootDocumentConverter.convertToProtbuf(
					messageBuilder.newBuilderForField(FEATURE_PROPERTIES_FIELD_DESC), protoCompliantEntry);
				messageBuilder.addRepeatedField(FEATURE_PROPERTIES_FIELD_DESC, propertyEntry);
			}
		}

		Feature feature = messageBuilder.build();
		return feature;
	}


}

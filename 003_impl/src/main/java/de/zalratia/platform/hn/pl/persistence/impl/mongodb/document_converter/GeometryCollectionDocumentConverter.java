/*
 * Converts a GeoJSON GeometryCollection between its BSON form and the protobuf GeometryCollection.
 * Each member geometry goes to the shared GeometryDocumentConverter, which picks the converter for
 * that member's kind from its registry. Reading walks the BSON "geometries" list. Writing builds a
 * driver GeometryCollection from the converted members, keeping their order.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.Geometry;
import com.mongodb.client.model.geojson.GeometryCollection;

import java.util.LinkedList;
import java.util.List;

import odil_types.geodesy.GeometryOuterClass;
import odil_types.geodesy.Geometrycollection;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeometryCollectionDocumentConverter extends AbstractDocumentConverter {

	private static Logger logger = LoggerFactory.getLogger(GeometryCollectionDocumentConverter.class);

    public static final Descriptors.FieldDescriptor GEOMETRIES_FIELD_DESC = Geometrycollection.GeometryCollection.getDescriptor().findFieldByNumber(Geometrycollection.GeometryCollection.GEOMETRIES_FIELD_NUMBER);

	/**
	 * One dispatcher serves every member, so a collection can mix points, lines and polygons as
	 * long as each kind is registered with it.
	 */
	private final GeometryDocumentConverter geometryDocumentConverter;

	public GeometryCollectionDocumentConverter(GeometryDocumentConverter geoDocumentConverters) {
		super(logger);
		this.geometryDocumentConverter = geoDocumentConverters;
	}

	public GeometryDocumentConverter getGeometryDocumentConverter() {
		return geometryDocumentConverter;
	}

	/**
	 * Static, so GeoData can test a feature's geometry before choosing a target message. Any value
	 * that is not a Document, such as a driver Geometry object, gives false. A Document gives true
	 * only when its "type" is exactly "GeometryCollection".
	 */
	public static boolean canConvert(Object mongoDbDocument) {
		if (!(mongoDbDocument instanceof Document)) {
			return false;
		}
		String type = ((Document) mongoDbDocument).getString(GeoData.TYPE_ATTR);
		return GeoData.GEOMETRYCOLLECTION_TYPE.equals(type);
	}


    @SuppressWarnings("unchecked")
	@Override
    protected Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {
        // Members are appended to the caller's builder through the repeated geometries descriptor,
        // in list order.
        List<?> geometries = mongoDbDocument.get(GeoData.GEOMETRIES_ATTR, List.class);
        for (Object geometry : geometries) {
            Message protobufGeo = getGeometryDocumentConverter().convertToProtbuf(GeometryOuterClass.Geometry.newBuilder(), geometry);
            messageBuilder.addRepeatedField(GEOMETRIES_FIELD_DESC, protobufGeo);
        }
        Message gc = messageBuilder.build();
        return gc;
    }

    @Override
    public Object convertToMongoDbDocument(Message protobufMessage) throws Exception {
		// The cast requires a protobuf GeometryCollection; any other message throws
		// ClassCastException.
		Geometrycollection.GeometryCollection gc = (Geometrycollection.GeometryCollection) protobufMessage;
		List<Geometry> geos = new LinkedList<>();
		for (GeometryOuterClass.Geometry geo : gc.getGeometriesList()){
			Geometry g = getGeometryDocumentConverter().convertToMongoDbDocument(geo);
			geos.add(g);
		}

		GeometryCollection mongoGeometryCollection = new GeometryCollection(geos);

        return mongoGeometryCollection;
    }

}

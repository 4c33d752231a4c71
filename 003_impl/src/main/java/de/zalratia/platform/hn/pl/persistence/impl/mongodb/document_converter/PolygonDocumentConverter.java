/*
 * Converts a protobuf Polygon to a MongoDB GeoJSON Polygon and back. The ring layout in both
 * directions is handled by GeoData, so this class only reads the coordinates value and casts the
 * message.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.Geometry;
import com.mongodb.client.model.geojson.Polygon;
import com.mongodb.client.model.geojson.PolygonCoordinates;

import java.util.List;

import odil_types.geodesy.GeometryOuterClass;
import odil_types.geodesy.PolygonOuterClass;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolygonDocumentConverter extends AbstractGeoDocumentConverter {

    private static Logger logger = LoggerFactory.getLogger(PolygonDocumentConverter.class);

    public PolygonDocumentConverter() {
        super(logger, // logger
                PolygonOuterClass.Polygon.class, // protobuf type
                GeoData.POLYGON_TYPE, // GeoJSON type
                GeometryOuterClass.Geometry.POLYGON_FIELD_NUMBER,
                GeometryOuterClass.Geometry.GeometryCase.POLYGON);
    }

    @Override
    public Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {

        // The value is a list of rings, each a list of positions; a position is a list of numbers,
        // for example [[[0,0],[1,0],[1,1],[0,0]]] is one closed ring.
        List<List<List<?>>> coordsArray = mongoDbDocument.get(GeoData.COORDINATES_ATTR, List.class);
        PolygonOuterClass.Polygon poly = GeoData.createPolygonFromMongoDb(coordsArray);
        return poly;
    }

    @Override
    public Geometry convertToMongoDbDocument(Message protobufMessage) throws Exception {
        // Throws ClassCastException if the message is not a Polygon.
        PolygonOuterClass.Polygon polygon = (PolygonOuterClass.Polygon)protobufMessage;
        PolygonCoordinates polyCoords = GeoData.createPolygonCoordinatesFromProtobuf(polygon);
        // The driver Polygon wraps the rings built from the protobuf polygon.
        Polygon mongoPolygon = new Polygon(polyCoords);
        return mongoPolygon;
    }
}

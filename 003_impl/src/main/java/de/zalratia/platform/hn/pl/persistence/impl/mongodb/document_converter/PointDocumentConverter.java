/*
 * Converts a single protobuf Coordinate to a GeoJSON Point and back through GeoData. The protobuf
 * side has no point wrapper; the Coordinate message itself is the stored type.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.Geometry;
import com.mongodb.client.model.geojson.Point;

import java.util.List;

import odil_types.geodesy.CoordinateOuterClass;
import odil_types.geodesy.GeometryOuterClass;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PointDocumentConverter extends AbstractGeoDocumentConverter {

    private static Logger logger = LoggerFactory.getLogger(PointDocumentConverter.class);

    public PointDocumentConverter() {
        super(logger, // logger
                CoordinateOuterClass.Coordinate.class, // protobuf type
                GeoData.POINT_TYPE, // GeoJSON type
                GeometryOuterClass.Geometry.COORDINATE_FIELD_NUMBER,
                GeometryOuterClass.Geometry.GeometryCase.COORDINATE);
    }

    @Override
    public Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {

        // A GeoJSON point holds one position in longitude, latitude order, for example [13.4,
        // 52.5] is longitude 13.4, latitude 52.5.
        List<?> coordsAsArray = mongoDbDocument.get(GeoData.COORDINATES_ATTR, List.class);
        return GeoData.createCoordinateFromMongoDbLonLat(coordsAsArray);
    }

    @Override
    public Geometry convertToMongoDbDocument(Message protobufMessage) throws Exception {
        // Throws ClassCastException if the message is not a Coordinate.
        CoordinateOuterClass.Coordinate coord = (CoordinateOuterClass.Coordinate) protobufMessage;
        Point p = GeoData.convertCoordinateToMongoDbPoint(coord);
        return p;
    }
}

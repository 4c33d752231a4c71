/*
 * Maps a protobuf MultiPoint to a MongoDB GeoJSON MultiPoint and back, using GeoData helpers for
 * the coordinate lists. The constructor gives the shared geo base class the protobuf type, the
 * GeoJSON type name, and the Geometry field number and oneof case this converter covers.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.Geometry;
import com.mongodb.client.model.geojson.MultiPoint;
import com.mongodb.client.model.geojson.Position;

import java.util.List;

import odil_types.geodesy.GeometryOuterClass;
import odil_types.geodesy.Multipoint;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiPointDocumentConverter extends AbstractGeoDocumentConverter {

    private static Logger logger = LoggerFactory.getLogger(MultiPointDocumentConverter.class);

    public MultiPointDocumentConverter() {
        super(logger, // logger
                Multipoint.MultiPoint.class, // protobuf type
                GeoData.MULTIPOINT_TYPE, // GeoJSON type
                GeometryOuterClass.Geometry.MULTIPOINT_FIELD_NUMBER,
                GeometryOuterClass.Geometry.GeometryCase.MULTIPOINT);
    }

    /**
     * Like the other Document-based converters, this reads the stored coordinates, an array of
     * [lon, lat] arrays. The builder argument is not used.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {
        // The cast is unchecked, so the inner element types are not verified here; a coordinates
        // value that is not a List fails in Document.get.
        List<List<?>> coordsArray = (List<List<?>>) mongoDbDocument.get(GeoData.COORDINATES_ATTR, List.class);
        // The points keep the order of the stored array.
        Multipoint.MultiPoint mp = Multipoint.MultiPoint.newBuilder()
                .addAllCoordinates(GeoData.createCoordinatesFromMongoDb(coordsArray))
                .build();
        return mp;
    }

    @Override
    public Geometry convertToMongoDbDocument(Message protobufMessage) throws Exception {
        // Throws ClassCastException if the message is not a MultiPoint.
        Multipoint.MultiPoint multiPoint = (Multipoint.MultiPoint)protobufMessage;
        List<Position> positions = GeoData.createPositionListFromCoordinates(multiPoint.getCoordinatesList());
        // Each Position becomes one point of the GeoJSON MultiPoint, in list order.
        MultiPoint mp = new MultiPoint(positions);
        return mp;
    }
}

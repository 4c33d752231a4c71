/*
 * Converts a protobuf MultiPolygon to a MongoDB GeoJSON MultiPolygon and back, handling it as a
 * list of single polygons. Each polygon is passed through the same GeoData helpers that the
 * Polygon converter uses, so both converters share one ring layout.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.Geometry;
import com.mongodb.client.model.geojson.MultiPolygon;
import com.mongodb.client.model.geojson.PolygonCoordinates;

import java.util.LinkedList;
import java.util.List;

import odil_types.geodesy.GeometryOuterClass;
import odil_types.geodesy.Multipolygon;
import odil_types.geodesy.PolygonOuterClass;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiPolygonDocumentConverter extends AbstractGeoDocumentConverter {

    private static Logger logger = LoggerFactory.getLogger(MultiPolygonDocumentConverter.class);

    public MultiPolygonDocumentConverter() {
        super(logger, // logger
                Multipolygon.MultiPolygon.class, // protobuf type
                GeoData.MULTIPOLYGON_TYPE, // GeoJSON type
                GeometryOuterClass.Geometry.MULTIPOLYGON_FIELD_NUMBER,
                GeometryOuterClass.Geometry.GeometryCase.MULTIPOLYGON);
    }

    @Override
    public Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {
        // Four levels of nesting: polygons, then rings of each polygon, then positions, then the
        // numbers of one position. For example, one square with a single closed ring of five
        // positions gives a list of size 1.
        List<List<List<List<?>>>> coordsArray = mongoDbDocument.get(GeoData.COORDINATES_ATTR, List.class);
        List<PolygonOuterClass.Polygon> polygons = new LinkedList<>();
        // Polygons are built by index and appended, so the protobuf list keeps the stored order;
        // an empty coordinates array yields a MultiPolygon with no polygons.
        for( int i = 0; i < coordsArray.size(); i++ ) {
            PolygonOuterClass.Polygon p = GeoData.createPolygonFromMongoDb(coordsArray.get(i));
            polygons.add(p);
        }
        Multipolygon.MultiPolygon mpolys = Multipolygon.MultiPolygon.newBuilder()
                .addAllPolygons(polygons)
                .build();
        return mpolys;
    }

    @Override
    public Geometry convertToMongoDbDocument(Message protobufMessage) throws Exception {
        // Throws ClassCastException for any other message type.
        Multipolygon.MultiPolygon multiPolygon = (Multipolygon.MultiPolygon)protobufMessage;
        List<PolygonCoordinates> polyCoords = new LinkedList<>();
        // Each polygon is turned into its own ring coordinates, so the GeoJSON polygons come out
        // in protobuf order.
        for( PolygonOuterClass.Polygon p : multiPolygon.getPolygonsList() ) {
            PolygonCoordinates pc = GeoData.createPolygonCoordinatesFromProtobuf(p);
            polyCoords.add(pc);
        }
        MultiPolygon mongoMultiPolygon = new MultiPolygon(polyCoords);
        return mongoMultiPolygon;
    }
}

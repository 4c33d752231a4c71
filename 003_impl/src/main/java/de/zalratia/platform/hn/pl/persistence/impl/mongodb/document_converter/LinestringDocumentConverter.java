/*
 * Converts a GeoJSON LineString. Reading turns the BSON coordinates array into a protobuf
 * Linestring; writing turns the Linestring's coordinates into a driver LineString of positions.
 * The constructor passes the base class the message class, the GeoJSON type, the Geometry field
 * number and the oneof case for this kind.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.Geometry;
import com.mongodb.client.model.geojson.LineString;
import com.mongodb.client.model.geojson.Position;

import java.util.List;

import odil_types.geodesy.GeometryOuterClass;
import odil_types.geodesy.GeometryOuterClass.Geometry.GeometryCase;
import odil_types.geodesy.LinestringOuterClass.Linestring;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinestringDocumentConverter extends AbstractGeoDocumentConverter {

	private static Logger logger = LoggerFactory.getLogger(LinestringDocumentConverter.class);

    public LinestringDocumentConverter(){
        super(logger, Linestring.class, GeoData.LINESTRING_TYPE, GeometryOuterClass.Geometry.LINESTRING_FIELD_NUMBER, GeometryCase.LINESTRING);
    }

    @SuppressWarnings("unchecked")
	@Override
    protected Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {
        // Coordinates are read as raw nested lists. For example, [[13.4, 52.5], [13.5, 52.6]]
        // becomes a Linestring with two coordinates. The result is built fresh rather than through
        // the given builder.
        List<List<?>> coordsArray = (List<List<?>>) mongoDbDocument.get(GeoData.COORDINATES_ATTR, List.class);
        Linestring ls = GeoData.createLineStringFromMongoDb(coordsArray);
        return ls;
    }

    @Override
    public Geometry convertToMongoDbDocument(Message protobufMessage) throws Exception {
        Linestring lineString = (Linestring) protobufMessage;
        // Each zero altitude is dropped, so a flat line is written as two-value positions.
        List<Position> positions = GeoData.createPositionListFromCoordinates(lineString.getCoordinatesList());
        LineString ls = new LineString(positions);
        return ls;
    }

}

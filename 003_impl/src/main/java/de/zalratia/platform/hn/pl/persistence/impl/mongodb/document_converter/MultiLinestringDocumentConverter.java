/*
 * Converts a GeoJSON MultiLineString between its BSON coordinates and a protobuf MultiLinestring,
 * whose repeated field of Linestrings is named coordinates. Reading turns each line's array of
 * position arrays into a Linestring through GeoData. Writing turns each Linestring into a list of
 * positions and wraps them in a driver MultiLineString. Line order and the order of positions
 * within a line are kept both ways.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.Geometry;
import com.mongodb.client.model.geojson.MultiLineString;
import com.mongodb.client.model.geojson.Position;

import java.util.LinkedList;
import java.util.List;

import odil_types.geodesy.GeometryOuterClass;
import odil_types.geodesy.GeometryOuterClass.Geometry.GeometryCase;
import odil_types.geodesy.LinestringOuterClass.Linestring;
import odil_types.geodesy.Multilinestring.MultiLinestring;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiLinestringDocumentConverter extends AbstractGeoDocumentConverter {

	private static Logger logger = LoggerFactory.getLogger(MultiLinestringDocumentConverter.class);

    public MultiLinestringDocumentConverter(){
        super(logger, MultiLinestring.class, GeoData.MULTILINESTRING_TYPE, GeometryOuterClass.Geometry.MULTILINESTRING_FIELD_NUMBER, GeometryCase.MULTILINESTRING);
    }

    @SuppressWarnings("unchecked")
	@Override
    protected Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {
        // There are three nesting levels: lines, then positions, then values. For example, [[[0.0,
        // 0.0], [1.0, 1.0]], [[2.0, 2.0], [3.0, 3.0]]] yields two Linestrings with two coordinates
        // each. An empty outer list yields a message with no lines.
        List<List<List<?>>> lineStringArray = (List<List<List<?>>>) mongoDbDocument.get(GeoData.COORDINATES_ATTR, List.class);
        List<Linestring> lineStrings = new LinkedList<>();
        for (int i = 0; i < lineStringArray.size(); i++) {
            List<List<?>> mongoLinestringCoords = lineStringArray.get(i);
            Linestring ls = GeoData.createLineStringFromMongoDb(mongoLinestringCoords);
            lineStrings.add(ls);
        }
        // The result is built fresh rather than through the given builder, as in the
        // single-linestring converter.
        MultiLinestring mls = MultiLinestring.newBuilder()
                .addAllCoordinates(lineStrings)
                .build();
        return mls;
    }

    @Override
    public Geometry convertToMongoDbDocument(Message protobufMessage) throws Exception {
        MultiLinestring multiLinestring = (MultiLinestring) protobufMessage;
        // Each Linestring becomes its own position list, and zero altitudes are omitted exactly as
        // for single lines.
        List<Linestring> lineStrings = multiLinestring.getCoordinatesList();
        List<List<Position>> mongoLinestrings = new LinkedList<>();
        for (Linestring ls : lineStrings) {
            List<Position> mongoLinestring = GeoData.createPositionListFromLinestring(ls);
            mongoLinestrings.add(mongoLinestring);
        }
        MultiLineString mls = new MultiLineString(mongoLinestrings);
        return mls;
    }

}

/*
 * Converts the protobuf Geometry wrapper, whose oneof holds one concrete shape, by dispatching to
 * the per-kind converter in the GeoDocumentConverters registry. Reading picks the converter by the
 * document's GeoJSON type string and stores its message in that converter's oneof field. Writing
 * picks by the oneof case and converts the message held in that field.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.Geometry;

import odil_types.geodesy.GeometryOuterClass;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeometryDocumentConverter extends AbstractDocumentConverter {

	private static Logger logger = LoggerFactory.getLogger(GeometryDocumentConverter.class);

    private final GeoDocumentConverters geoDocumentConverters;

    public GeometryDocumentConverter(GeoDocumentConverters geoConverters){
        super(logger);
        this.geoDocumentConverters = geoConverters;
    }

    public GeoDocumentConverters getGeoDocumentConverters() {
        return geoDocumentConverters;
    }

    @Override
    protected Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {
        // For a document typed "LineString", the converter registered for that type builds the
        // message, and its field descriptor says which oneof field receives it. Setting a oneof
        // member clears any other member in that oneof.
        String type = mongoDbDocument.getString(GeoData.TYPE_ATTR);
        GeoDocumentConverter c = getGeoDocumentConverters().getGeoConverterByType(type);
        Message geoMessage = c.convertToProtbuf(c.getProtobufBuilder(), mongoDbDocument);
        Descriptors.FieldDescriptor fd = c.getFieldDescriptor();
        messageBuilder.setField(fd, geoMessage);
        return messageBuilder.build();
    }

    @Override
    public Geometry convertToMongoDbDocument(Message protobufMessage) throws Exception {
        GeometryOuterClass.Geometry geometry = (GeometryOuterClass.Geometry) protobufMessage;
        // getGeometryCase names the populated oneof member. getField on the matching descriptor
        // returns that member's message, which is then handed to the per-kind converter.
        GeoDocumentConverter geoConverter = getGeoDocumentConverters().getConverterByEnum(geometry.getGeometryCase());
        Descriptors.FieldDescriptor fd = geoConverter.getFieldDescriptor();
        Geometry mongoGeometry = geoConverter.convertToMongoDbDocument((Message) geometry.getField(fd));
        return mongoGeometry;
    }

}

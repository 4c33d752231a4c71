/*
 * Converts between protobuf messages and MongoDB Documents by dispatching on the message
 * descriptor: a lookup in convertersByType first, Feature through GeoData next, and otherwise a
 * generic field-by-field mapping under JSON names. The constructor fills the map once and points
 * the typed converters' subMessageConverter at this instance, so nested messages come back through
 * the same dispatch in both directions.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import odil_types.geodesy.FeatureOuterClass.Feature;
import odil_types.geodesy.GeometryOuterClass.Geometry;
import odil_types.geodesy.Geometrycollection.GeometryCollection;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root converter: each message type goes to the first converter that serves it, the given
 * typed converters first, then those for time and geodata. The typed converters read their
 * sub-messages through it as well. Any other message becomes a Document keyed by the JSON names
 * of its set fields.
 */
public class DefaultDocumentConverter extends AbstractDocumentConverter {

    private static Logger logger = LoggerFactory.getLogger(DefaultDocumentConverter.class);

    /**
     * Keyed by message descriptor and filled only in the constructor, where the first converter
     * put for a type is kept.
     */
    private final Map<Descriptor, DocumentConverter> convertersByType = new HashMap<>();

    public DefaultDocumentConverter() {
        this(Collections.emptyList());
    }

    public DefaultDocumentConverter(Collection<TypedDocumentConverter> typedConverters) {
        super(logger);
        for (TypedDocumentConverter c : typedConverters) {
            // putIfAbsent keeps the first converter given for a type; because the typed converters
            // go in before Timestamp and geometry, a typed converter for one of those types is
            // used instead of the built-in one.
            convertersByType.putIfAbsent(c.getProtobufType(), c);
            // Pointing their subMessageConverter here sends their nested messages back through
            // this map instead of their own generic reading.
            if (c instanceof AbstractDocumentConverter) {
                ((AbstractDocumentConverter) c).subMessageConverter = this;
            }
        }
        convertersByType.putIfAbsent(Timestamp.getDescriptor(), new TimestampDocumentConverter());
        GeoDocumentConverters geoConverters = new GeoDocumentConverters(Arrays.asList(new PointDocumentConverter(),
                new MultiPointDocumentConverter(), new LinestringDocumentConverter(),
                new MultiLinestringDocumentConverter(), new PolygonDocumentConverter(),
                new MultiPolygonDocumentConverter()));
        for (AbstractGeoDocumentConverter c : geoConverters.getGeoDocumentConverters()) {
            convertersByType.putIfAbsent(c.getProtobufDescriptor(), c);
        }
        // Geometry and GeometryCollection share the same geo converters, and the collection
        // converter works through the Geometry converter.
        GeometryDocumentConverter geometryConverter = new GeometryDocumentConverter(geoConverters);
        convertersByType.putIfAbsent(Geometry.getDescriptor(), geometryConverter);
        convertersByType.putIfAbsent(GeometryCollection.getDescriptor(),
                new GeometryCollectionDocumentConverter(geometryConverter));
    }

    @Override
    public Message convertToProtbuf(Message.Builder messageBuilder, Object mongoDbObject) throws Exception {
        Descriptor type = messageBuilder.getDescriptorForType();
        DocumentConverter c = convertersByType.get(type);
        if (c != null) {
            return c.convertToProtbuf(messageBuilder, mongoDbObject);
        }
        // Feature has no entry in the map and is handled by GeoData, which is given this
        // converter.
        if (type.equals(Feature.getDescriptor())) {
            return GeoData.convertFeatureFromMongoDb((Document) mongoDbObject, this);
        }
        // Any other type is read field by field by the base class, whose sub-message reads come
        // back here.
        return super.convertToProtbuf(messageBuilder, mongoDbObject);
    }

    @Override
    public Object convertToMongoDbDocument(Message protobufMessage) throws Exception {
        Descriptor type = protobufMessage.getDescriptorForType();
        DocumentConverter c = convertersByType.get(type);
        if (c != null) {
            return c.convertToMongoDbDocument(protobufMessage);
        }
        if (type.equals(Feature.getDescriptor())) {
            return GeoData.convertFeatureFromProtobuf((Feature) protobufMessage, this);
        }
        Document document = new Document();
        // getAllFields lists only set fields, so unset ones get no entry and read back as unset;
        // repeated values are converted one by one into a new list.
        for (Map.Entry<FieldDescriptor, Object> field : protobufMessage.getAllFields().entrySet()) {
            FieldDescriptor fd = field.getKey();
            Object value = field.getValue();
            if (fd.isRepeated()) {
                List<Object> values = new ArrayList<>();
                for (Object element : (List<?>) value) {
                    values.add(convertToMongoDbValue(fd, element));
                }
                value = values;
            } else {
                value = convertToMongoDbValue(fd, value);
            }
            // The JSON name is the key the base class reads; for example, a field main_part is
            // stored under mainPart.
            document.append(fd.getJsonName(), value);
        }
        return document;
    }

    /**
     * Enums are stored by name and bytes as byte arrays, as MongoDbUtils converts query arguments.
     */
    protected Object convertToMongoDbValue(FieldDescriptor fd, Object value) throws Exception {
        switch (fd.getJavaType()) {
            case MESSAGE:
                // Nested messages go through the full dispatch, so a Timestamp inside any message
                // uses its own converter.
                return convertToMongoDbDocument((Message) value);
            case ENUM:
                return ((EnumValueDescriptor) value).getName();
            case BYTE_STRING:
                return ((ByteString) value).toByteArray();
            // Strings, booleans and numbers are stored as the protobuf values themselves.
            default:
                return value;
        }
    }
}

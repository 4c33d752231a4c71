/*
 * Holds the fixed facts of one geometry kind for its subclasses and hands them out through
 * GeoDocumentConverter. These are the protobuf class, from which a builder and the descriptor are
 * derived on each call, the GeoJSON type text, and the Geometry field and case that carry this
 * kind.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;

import odil_types.geodesy.GeometryOuterClass.Geometry;

import org.slf4j.Logger;

/**
 * Base of the converters for one geometry kind: its protobuf type, its GeoJSON type and its field
 * in the oneof of Geometry.
 */
public abstract class AbstractGeoDocumentConverter extends AbstractDocumentConverter implements GeoDocumentConverter {

    private final Class<? extends Message> protobufType;
    private final String geoType;
    private final Descriptors.FieldDescriptor fieldDescriptor;
    private final Geometry.GeometryCase geometryCase;

    public AbstractGeoDocumentConverter(Logger logger, Class<? extends Message> protobufType, String geoType,
            int geometryFieldNumber, Geometry.GeometryCase geometryCase) {
        super(logger);
        this.protobufType = protobufType;
        this.geoType = geoType;
        // The field is looked up by number in Geometry's descriptor once, here; a number that
        // Geometry lacks leaves it null, since findFieldByNumber returns null then.
        this.fieldDescriptor = Geometry.getDescriptor().findFieldByNumber(geometryFieldNumber);
        this.geometryCase = geometryCase;
    }

    @Override
    public Message.Builder getProtobufBuilder() {
        // Each call gives a new, empty builder.
        return ProtobufUtils.createBuilderForClass(protobufType);
    }

    @Override
    public Descriptors.FieldDescriptor getFieldDescriptor() {
        return fieldDescriptor;
    }

    @Override
    public Geometry.GeometryCase getGeometryCase() {
        return geometryCase;
    }

    @Override
    public Descriptors.Descriptor getProtobufDescriptor() {
        return ProtobufUtils.getDescriptorForClass(protobufType);
    }

    @Override
    public String getGeoType() {
        return geoType;
    }
}

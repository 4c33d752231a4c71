/*
 * Contract for converting one GeoJSON geometry kind: it exposes its GeoJSON type string, the
 * Geometry oneof case and field descriptor it maps to, and a builder for its message. Writing
 * returns a driver Geometry.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.mongodb.client.model.geojson.Geometry;

import odil_types.geodesy.GeometryOuterClass;

public interface GeoDocumentConverter extends DocumentConverter {

    Message.Builder getProtobufBuilder();

    Descriptors.FieldDescriptor getFieldDescriptor();

    GeometryOuterClass.Geometry.GeometryCase getGeometryCase();

    Descriptors.Descriptor getProtobufDescriptor();

    @Override
    Geometry convertToMongoDbDocument(Message protobufMessage) throws Exception;

	String getGeoType();
}

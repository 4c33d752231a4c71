package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Descriptors;

/**
 * Adds to the converter contract the protobuf message descriptor this converter handles.
 */
public interface TypedDocumentConverter extends DocumentConverter {
    Descriptors.Descriptor getProtobufType();
}

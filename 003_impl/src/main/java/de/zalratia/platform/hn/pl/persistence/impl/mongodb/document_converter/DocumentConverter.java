package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Message;

/**
 * Converts between protobuf messages and the values MongoDB stores, in both directions.
 */
public interface DocumentConverter {

    /**
     * Fills the builder from a value as the driver returns it, usually a Document.
     */
    Message convertToProtbuf(Message.Builder messageBuilder, Object mongoDbObject) throws Exception;

    Object convertToMongoDbDocument(Message protobufMessage) throws Exception;
}

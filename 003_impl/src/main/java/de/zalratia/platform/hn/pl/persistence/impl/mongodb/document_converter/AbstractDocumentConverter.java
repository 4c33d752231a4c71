package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.util.List;

import org.bson.Document;
import org.bson.types.Binary;
import org.slf4j.Logger;

/**
 * Base of the converters that read a Document. By default each field is read from the entry
 * under its JSON name.
 */
public abstract class AbstractDocumentConverter implements DocumentConverter {

    private final Logger logger;

    /**
     * Reads the sub-messages: this converter itself, or the DefaultDocumentConverter that
     * dispatches to it, so that Timestamp, geometry and every other type is read as on the top
     * level.
     */
    DocumentConverter subMessageConverter = this;

    public AbstractDocumentConverter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public Message convertToProtbuf(Message.Builder messageBuilder, Object mongoDbObject) throws Exception {
        if (!(mongoDbObject instanceof Document)) {
            logger.error("Cannot convert {} to {}", mongoDbObject, messageBuilder.getDescriptorForType().getFullName());
            throw new Exception("Cannot convert " + (mongoDbObject == null ? null : mongoDbObject.getClass()) + " to "
                    + messageBuilder.getDescriptorForType().getFullName());
        }
        return convertToProtbuf(messageBuilder, (Document) mongoDbObject);
    }

    /**
     * Absent entries leave their field unset. Sub-messages go through subMessageConverter.
     */
    protected Message convertToProtbuf(Message.Builder messageBuilder, Document mongoDbDocument) throws Exception {
        for (FieldDescriptor fd : messageBuilder.getDescriptorForType().getFields()) {
            Object value = mongoDbDocument.get(fd.getJsonName());
            if (value == null) {
                continue;
            }
            if (fd.isRepeated()) {
                for (Object element : (List<?>) value) {
                    messageBuilder.addRepeatedField(fd, convertToProtobufValue(messageBuilder, fd, element));
                }
            } else {
                messageBuilder.setField(fd, convertToProtobufValue(messageBuilder, fd, value));
            }
        }
        return messageBuilder.build();
    }

    /**
     * Numbers are taken as whatever Number the driver returns, enums by name, bytes as byte
     * array or Binary.
     */
    protected Object convertToProtobufValue(Message.Builder messageBuilder, FieldDescriptor fd, Object value) throws Exception {
        switch (fd.getJavaType()) {
            case MESSAGE:
                return subMessageConverter.convertToProtbuf(messageBuilder.newBuilderForField(fd), value);
            case ENUM:
                return fd.getEnumType().findValueByName(value.toString());
            case BYTE_STRING:
                return ByteString.copyFrom(value instanceof Binary ? ((Binary) value).getData() : (byte[]) value);
            case INT:
                return ((Number) value).intValue();
            case LONG:
                return ((Number) value).longValue();
            case FLOAT:
                return ((Number) value).floatValue();
            case DOUBLE:
                return ((Number) value).doubleValue();
            default:
                return value;
        }
    }
}

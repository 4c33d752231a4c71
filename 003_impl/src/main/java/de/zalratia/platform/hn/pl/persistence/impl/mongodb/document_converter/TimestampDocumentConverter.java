/*
 * Converts between a stored java.util.Date and a protobuf Timestamp, going through
 * java.time.Instant both ways. A read accepts only Date values and rejects others with an
 * exception.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.document_converter;

import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;

import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;

import java.time.Instant;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampDocumentConverter extends AbstractDocumentConverter {
    private static Logger logger = LoggerFactory.getLogger(TimestampDocumentConverter.class);
    /**
     * Protected, so only this package or subclasses can create it.
     */
    protected TimestampDocumentConverter() {
        super(logger);
    }

    @Override
    public Message convertToProtbuf(Message.Builder messageBuilder, Object mongoDbObject) throws Exception {
        // Any stored value that is not a Date, such as a string or number, is rejected.
        if( ! (mongoDbObject instanceof Date) ) {
            throw new Exception("Cannot convert " + mongoDbObject.getClass() + " to protobuf Timestamp");
        }
        Date date = (Date)mongoDbObject;
        Message timestamp = ProtobufUtils.createTimestamp(date.toInstant());
        return timestamp;
    }

    @Override
    public Object convertToMongoDbDocument(Message protobufMessage) throws Exception {
        Timestamp timestamp = (Timestamp)protobufMessage;
        // Date keeps only milliseconds, so sub-millisecond nanos are dropped: seconds 10 and nanos
        // 123456789 become 10123 ms.
        Instant pointInTime = Instant.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos());
        Date date = Date.from(pointInTime);
        return date;
    }
}

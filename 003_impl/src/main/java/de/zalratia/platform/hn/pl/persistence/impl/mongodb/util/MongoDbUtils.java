/*
 * Converts query values given as strings into Java objects matching a protobuf field descriptor,
 * for use as MongoDB values. Timestamp message fields go through stringToDate, which tries
 * ISO-8601 first and then epoch milliseconds. All other fields are mapped by their Java type.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.util;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Timestamp;

import de.zalratia.platform.hn.pl.query.InvalidQueryException;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbUtils {
	
	private static Logger logger = LoggerFactory.getLogger(MongoDbUtils.class);
	

	public static Date stringToDate(String valueAsString) {
		try {
			Instant i = Instant.parse(valueAsString);
			Date date = Date.from(i);
			return date;
		} catch (DateTimeParseException e) {
			// A value like 1700000000000 fails ISO parsing and lands here as epoch millis.
			try {
				long timeAsLong = Long.parseLong(valueAsString);
				return new Date(timeAsLong);
			} catch (NumberFormatException e2) {
				// Neither ISO-8601 nor epoch millis
				return null;
			}
		}
	}
		
	public static Object convertStringToMongoValue(Descriptors.FieldDescriptor fd, String valueAsString) {
		if (fd.getType() == Descriptors.FieldDescriptor.Type.MESSAGE && Timestamp.getDescriptor().equals(fd.getMessageType())) {
			Date date = stringToDate(valueAsString);
			// Null means neither format matched, so the value is reported as an invalid query.
			if (date == null) {
				throw new InvalidQueryException("Could not handle timestamp '" + valueAsString + "'. Wrong format");
			}
			return date;
		}
		// Bad numeric input throws NumberFormatException here, not InvalidQueryException.
		switch(fd.getJavaType()) {
			case BYTE_STRING:
				return Base64.getDecoder().decode(valueAsString);
			case LONG:
				return Long.valueOf(valueAsString);
			case INT:
				return Integer.valueOf(valueAsString);
			case BOOLEAN:
				return Boolean.valueOf(valueAsString);
			case DOUBLE:
			case FLOAT:
				// Float fields are widened to Double.
				return Double.valueOf(valueAsString);
			case STRING:
				return valueAsString;
			case ENUM:
				return valueAsString;
			// Unhandled types fall back to the raw string after a warning.
			default:
				logger.warn("Trying to create value for {} from string '{}'. Type is not supported", fd.getName(), valueAsString );
				return valueAsString;
		}
	}
	
}

package de.zalratia.platform.hn.pl.persistence.util;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protobuf.Timestamp;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for handling generated protobuf code.
 * 
 */
public class ProtobufUtils {

  // Logger
  private static Logger logger = LoggerFactory.getLogger(ProtobufUtils.class);

  // limit the size of arbitrary protobuff messages to that many characters,
  // if these messages are used in logger output
  private static final int MAX_MESSAGE_LOGSIZE = 265;

  //Create Builder which is sealed by default in protobuf.
  public static Message.Builder modifyMessage(Message protobufMessage) {
    // toBuilder copies the fields into a new builder, and the original message stays unchanged.
    return protobufMessage.toBuilder();
  }

  //Utility to create the builder for a generic protobuf class
  public static Message.Builder createBuilderForClass(Class<? extends Message> cls) {
    Message.Builder builder = null;
    try {
      // Calls the static newBuilder of the generated class. Any failure is only logged and null is
      // returned, so callers must check for null.
      Method method = cls.getMethod("newBuilder");
      builder = (Message.Builder) method.invoke(null);
    } catch (Throwable e) {
      logger.error("Failed to create builder for class {}", cls.getName());
    }
    return builder;
  }

  //Utility to get the descriptor for a generic protobuf class
  public static Descriptor getDescriptorForClass(Class<? extends Message> cls) {
    Descriptor descriptor = null;
    try {
      // Same pattern as above. A failed lookup yields null rather than an exception.
      Method method = cls.getMethod("getDescriptor");
      descriptor = (Descriptor) method.invoke(null);
    } catch (Throwable e) {
      logger.error("Failed to get descriptor for class {}", cls.getName());
    }
    return descriptor;
  }

  public static <T extends Message> FieldDescriptor getFieldDescriptorForClass(Class<T> cls,
      String fieldName) {
    // Looks the field up by its proto name, not its JSON name. An unknown name gives null.
    return getDescriptorForClass(cls).findFieldByName(fieldName);
  }

  /**
   * Check for the presence of a field path within a protobuf bean, the given path can be used to
   * navigate down a composite structure (bean of bean of bean...) until the last field descriptor
   * of the path is reached. The presence of this last field is used as indicator for the presence
   * of the given path
   * 
   * @param protobufMessage the message to be used as starting point for resolving the path
   * @param path the path to be looked for
   * @return true if field is set in the bean.
   */
  public static boolean isFieldPresent(Message protobufMessage, Path path) {
    // The path counts as present only if every field along it is present, not just the last one.
    for (FieldDescriptor d : path) {
      if (!isFieldPresent(protobufMessage, d)) {
        return false;
      }
      Object value = protobufMessage.getField(d);
      if (value instanceof Message) {
        protobufMessage = (Message) value;
      }
    }
    return true;
  }

  /**
   * Check for the presence of a field within a protobuf bean, a given value is ignored
   * In contrast to simply using `message.hasField(field)` this method also handles enums with the
   * DEFAULT value and repeated field counts with value 0
   * 
   * @param protobufMessage
   * @param fd
   * @return true if field is present.
   */
  public static boolean isFieldPresent(Message protobufMessage, FieldDescriptor fd) {
    // A null message or a null descriptor counts as absent.
    if (protobufMessage == null || fd == null) {
      return false;
    }

    // simple field present?
    boolean hasSingleValue = !fd.isRepeated() && protobufMessage.hasField(fd);
    // repeated field present ?
    boolean hasRepeated = fd.isRepeated() && protobufMessage.getRepeatedFieldCount(fd) != 0;
    // Enum check is based on index of EnumValueDescriptor and NOT from the enum value (enum field
    // within the JProtobuf class)
    boolean hasEnum = fd.getType().equals(FieldDescriptor.Type.ENUM)
        && !fd.isRepeated()
        && ((EnumValueDescriptor) protobufMessage.getField(fd)).getIndex() != 0;

    // A singular enum whose value is not the first declared one counts as present even when
    // hasField reports false.
    return hasSingleValue || hasRepeated || hasEnum;
  }

  /**
   * Get the field descriptor of the Protobuf "root" message, the "xxxList" wrapper.
   * 
   * @param containerDescriptor descriptor of the wrapper class
   * @return the field descriptor of the single repeated attribute in the wrapper class
   * @throws Exception If the wrapper has not exactly one repeated attribute
   */
  public static FieldDescriptor getContainerField(Descriptor containerDescriptor) throws Exception {
    final List<FieldDescriptor> fields = containerDescriptor.getFields();
    // The wrapper must have exactly one field, and that field must be repeated, e.g. a list
    // message holding only `repeated Item items`.
    if (fields.size() != 1 || !fields.get(0).isRepeated()) {
      throw new Exception(
          "Container message must have exaclty one repeated attribute");
    }

    return fields.get(0);
  }

  /**
   * Get list of Protobuf Field Descriptors from field name
   * 
   * @param dotedProtoFieldName the dotted path of the attribute, e.g. timestamp.date.day
   * @param ofType the type on which the field lookup will be initiated
   * @return the fill path through the object tree as Java list
   */
  public static Path getPathForFieldName(String dotedProtoFieldName, Descriptor ofType) {
    Path path = new Path();
    // The dot is escaped because split takes a regex. "timestamp.date.day" yields three parts,
    // each resolved against the type of the previous one.
    String[] parts = dotedProtoFieldName.split("\\.");

    FieldDescriptor fieldDescriptor = null;
    for (String part : parts) {
      if (ofType == null) {
        // type of parent is not a message
        return null;
      }

      fieldDescriptor = ofType.findFieldByName(part);
      if (fieldDescriptor == null) {
        return null;
      }

      path.add(fieldDescriptor);
      // Reset so that a part following a non-message field makes the whole lookup return null.
      ofType = null;
      if (fieldDescriptor.getType() == Type.MESSAGE) {
        ofType = fieldDescriptor.getMessageType();
      }
    }

    return path;
  }

  /**
   * Get the leaf value for a field path
   * 
   * @param protobufMessage parent protobuf message
   * @param path each part of the path
   * @return the value on the path
   */
  public static Object getFieldValueForPath(Message protobufMessage, Path path) {
    // An empty path returns null.
    Object value = null;
    for (FieldDescriptor elt : path) {
      if (protobufMessage == null) {
        return null;
      }

      // An unset field yields its default, not null, and an unset sub-message yields its default
      // instance.
      value = protobufMessage.getField(elt);
      if (value instanceof Message) {
        protobufMessage = (Message) value;
      }
    }

    return value;
  }

  public static Timestamp createTimestamp(Instant pointInTime) {
    // Instant nanos (0..999,999,999) fit the Timestamp range directly, e.g. 1.5 s after the epoch
    // gives seconds 1 and nanos 500000000.
    Timestamp timestamp = Timestamp.newBuilder()
        .setSeconds(pointInTime.getEpochSecond())
        .setNanos(pointInTime.getNano()).build();

    return timestamp;
  }

  public static Instant createInstantFrom(Timestamp pointInTime) {
    // A null timestamp maps to null instead of throwing.
    if (pointInTime == null) {
      return null;
    }

    return Instant.ofEpochSecond(pointInTime.getSeconds(), pointInTime.getNanos());
  }

  /**
   * Represent an arbitrary protobuf message as string with a limitation of message size. It is
   * important to not processing large protobuf message in this way, because it use much cpu time.
   * 
   * @param protobufMessage the object to be serialized
   * @return a (formatted) string to be used in the logging facility
   */
  public static String limit(Message protobufMessage) {
    // The class name prefix identifies the message type in the log, e.g. "(com.x.Person) name:
    // ...".
    return "(" + protobufMessage.getClass().getName() + ") " + limit(protobufMessage, "");
  }

  /**
   * Non-message values are printed with String.valueOf. Messages are printed field by field,
   * recursing into sub-messages with a deeper indent.
   */
  public static String limit(Object value, String indent) {
    if (value == null) {
      return "null";
    } else if (!(value instanceof Message)) {
      return String.valueOf(value);
    }

    Message protobufMessage = (Message) value;

    String s = "";
    // Get all field descriptors.
    Map<FieldDescriptor, Object> fields = protobufMessage.getAllFields();
    Iterator<Entry<FieldDescriptor, Object>> i = fields.entrySet().iterator();
    while (i.hasNext()) {
      Entry<FieldDescriptor, Object> e = i.next();
      if (e.getValue() instanceof Message) {
        s += indent + e.getKey().getName() + ": {\n";
        s += limit(e.getValue(), indent + "  ");
        s += indent + "}\n";
      } else if (e.getValue() instanceof Collection) {
        Collection<?> l = (Collection<?>) e.getValue();
        s += indent + e.getKey().getName() + "[\n";
        int cnt = 1;
        for (Object le : l) {
          // List elements carry their 1-based position in the indent, e.g. " [2] " for the second
          // element.
          s += le instanceof Message ? limit(le, indent + " [" + cnt + "] ")
              : indent + " [" + cnt + "] " + limit(le, "") + "\n";
          cnt++;
        }
        s += indent + "]\n";
      } else {
        String f = TextFormat.printFieldToString(e.getKey(), e.getValue());
        // Only single scalar fields are cut. A 300-character field keeps its first 265 characters
        // plus the marker. Nested messages and lists are not limited as a whole.
        if (f.length() > MAX_MESSAGE_LOGSIZE) {

          f = f.substring(0, MAX_MESSAGE_LOGSIZE) + "[... rest hidden ... > " + MAX_MESSAGE_LOGSIZE
              + " bytes]\n";
        }
        s += indent + f;
      }
    }

    return s;
  }

}

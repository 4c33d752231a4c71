/*
 * Binds bean-based translation ops to a BeanContext input and a bean Predicate output, and adds a
 * helper that reads the value at a context's dotted field path from a protobuf message.
 */
package de.zalratia.platform.hn.pl.query;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.util.function.Predicate;

/**
 * Ops supported on beans.
 */
public class SupportedBeanBasedOps<T extends Message> extends SupportedComparisonOps<BeanContext, Predicate<T>> {
    /**
     * Constructor
     */
    public SupportedBeanBasedOps(Iterable<TranslationOp<BeanContext, Predicate<T>>> ops) {
        super(ops);
    }
    
    /**
     * Walks the dotted path one part at a time, resolving each name in the current descriptor and
     * reading it from the current message; for "a.b" it reads a, steps into that message, then
     * reads b.
     */
    protected static Object getFieldValue(Message bean, BeanContext ctxt) throws InvalidQueryException {
        // we look for the value in the bean
        Descriptor protoClsDescriptor = ctxt.getBeanDescriptor();
        String dotedProtoFieldName = ctxt.getFieldPath();
        // The dot is escaped because split takes a regular expression.
        String[] parts = dotedProtoFieldName.split("\\.");
        FieldDescriptor fieldDescriptor = null;
        Object value = null;
        for (String part : parts) {
            fieldDescriptor = protoClsDescriptor.findFieldByName(part);
            if (fieldDescriptor == null) {
                throw new InvalidQueryException(
                        "Field '" + part + "' is unknown in type " + protoClsDescriptor.getFullName());
            }
            value = bean.getField(fieldDescriptor);
            if (fieldDescriptor.getType() == FieldDescriptor.Type.MESSAGE) {
                protoClsDescriptor = fieldDescriptor.getMessageType();
            }
            // Only message values move the walk deeper; any other value stays as the candidate
            // result.
            if (value instanceof Message) {
                bean = (Message) value;
            }
        }
        // The last part's value is returned; a repeated field yields the List from getField.
        return value;
    }
}

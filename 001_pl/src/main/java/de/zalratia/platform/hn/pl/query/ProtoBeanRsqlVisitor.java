package de.zalratia.platform.hn.pl.query;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Generic visitor for RSQL queries to convert them to java clauses and execute them in memory.
 *
 * Built upon a protobuffer bean.
 *
 */
public class ProtoBeanRsqlVisitor<BEAN_TYPE extends Message> implements RSQLVisitor<Predicate<BEAN_TYPE>, Void> {

    /**
     * The supported ops
     */
    private final SupportedBeanBasedOps<BEAN_TYPE> supportedComparisonOps;

    /**
     * The descriptor of the protobuffer bean
     */
    private final Descriptor clsDescriptor;

    /**
     * Constructor
     *
     * @param supportedComparisonOps :the supported selection operations (exception raised if ops not supported)
     * @param clsDescriptor The top-level class descriptor
     */
    public ProtoBeanRsqlVisitor(SupportedBeanBasedOps<BEAN_TYPE> supportedComparisonOps,
                                Descriptor clsDescriptor) {
        this.supportedComparisonOps = supportedComparisonOps;
        this.clsDescriptor = clsDescriptor;
    }

    protected SupportedBeanBasedOps<BEAN_TYPE> getSupportedComparisonOps() {
        return supportedComparisonOps;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Predicate<BEAN_TYPE> visit(AndNode nodes, Void param) {
        // Child predicates are chained left to right with a short-circuiting and. The first child
        // starts the chain.
        Predicate<BEAN_TYPE> andFn = null;
        for (Node node : nodes) {
            Predicate<BEAN_TYPE> subQuery = node.accept(this);
            if (andFn == null) {
                andFn = subQuery;
            } else {
                andFn = andFn.and(subQuery);
            }
        }
        return andFn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Predicate<BEAN_TYPE> visit(OrNode nodes, Void param) {
        // Child predicates are chained left to right with a short-circuiting or. The first child
        // starts the chain.
        Predicate<BEAN_TYPE> orFn = null;
        for (Node node : nodes) {
            Predicate<BEAN_TYPE> subQuery = node.accept(this);
            if (orFn == null) {
                orFn = subQuery;
            } else {
                orFn = orFn.or(subQuery);
            }
        }
        return orFn;
    }

    /**
     * Validate a field path exists and can be navigated into
     * @param topProtoClsDescriptor : the top-level class descriptor
     * @param dotedProtoFieldName : the full path
     * @return the bean context holding the path and its last field descriptor.
     * @throws InvalidQueryException if the field path does not exist
     */
    protected BeanContext checkFieldPath(Descriptor topProtoClsDescriptor, String dotedProtoFieldName) {
        // we look for the value in the bean
        String[] parts = dotedProtoFieldName.split("\\.");
        // Each part is resolved in the message type reached so far. For "a.b", a is looked up in
        // the top type and b in a's message type.
        FieldDescriptor fieldDescriptor = null;
        Descriptor currentProtoClsDescriptor = topProtoClsDescriptor;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            fieldDescriptor = currentProtoClsDescriptor.findFieldByName(part);
            if (fieldDescriptor == null) {
                throw new InvalidQueryException(
                        "Field '" + part + "' is unknown in type " + currentProtoClsDescriptor.getFullName());
            }
            // if the field is repeated and we still have something in the path it's an error
            boolean pathEltsLeft = i < parts.length - 1;
            // A repeated field is accepted only as the last element of the path.
            if (fieldDescriptor.isRepeated() && pathEltsLeft) {
                throw new InvalidQueryException("Field '" + part + "' in type " + currentProtoClsDescriptor.getFullName()
                        + " is repeated and cannot be used for sub-document queries");
            }
            // Only message fields can be descended into. A scalar with parts still left is an
            // error.
            if (fieldDescriptor.getType() == FieldDescriptor.Type.MESSAGE) {
                currentProtoClsDescriptor = fieldDescriptor.getMessageType();
            } else if (pathEltsLeft) {
                throw new InvalidQueryException("Field '" + part + "' does not contain sub-documents");
            }
        }
        // The context keeps the full dotted path and the descriptor of its last field.
        BeanContext ctxt = new BeanContext(topProtoClsDescriptor, dotedProtoFieldName, fieldDescriptor);
        return ctxt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Predicate<BEAN_TYPE> visit(ComparisonNode node, Void param) {
        ComparisonOperator comparisonOperator = node.getOperator();
        List<String> args = node.getArguments();
        // validate selector
        String dottedFieldName = node.getSelector();
        // validate the dotted path for selection is OK
        BeanContext ctxt = checkFieldPath(clsDescriptor, dottedFieldName);

        // retrieve the corresponding logical operation
        TranslationOp<BeanContext, Predicate<BEAN_TYPE>> op =
                getSupportedComparisonOps().forComparisonOperator(comparisonOperator);

        // The string arguments are copied into a fresh List<Object> to match translate's
        // signature.
        Predicate<BEAN_TYPE> translateFn = op.translate(ctxt, new ArrayList<>(args));
        return translateFn;
    }
}

package de.zalratia.platform.hn.pl.query;

import cz.jirutka.rsql.parser.ast.ComparisonOperator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Class representing the translation of a RSQL operation onto the persistent driver query.
 *
 * <p>A translation operation is represented by its list of representation in the RSQL query language and
 * binding to corresponding TranslationOp<DBQueryFragment> instance.
 *
 * @param <CONTEXT> :the type of the context variable used by the operation to compute the predicate
 * @param <T> :the type of the implemented operation (probably a predicate operation like BiPredicate...)
 */
public abstract class TranslationOp<CONTEXT, T> {
    /**
     * The list of operation representations
     */
    private final Collection<String> representations;

    /**
     * Constructor
     * @param representations :the value for the RSQL operation that correspond to the translation operation
     */
    public TranslationOp(String... representations) {
        // Arrays.asList wraps the varargs array, so the list is fixed-size.
        this.representations = Arrays.asList(representations);
    }

    /**
     * Get the list of representations bound to this operation
     * @return the corresponding list. The list is fixed-size.
     */
    public Collection<String> getRepresentations() {
        return this.representations;
    }

    /**
     * Get the comparison operator translated into a predicate operation. The point is most RSQL operations
     * can be translated into predicate even 'in', 'out'...
     * @param context : some context variable used for arguments tests/conversions in the operation
     * @param arguments :the argument list of the RSQL operator
     * @return the corresponding predicate operation. The predicate has an input value. This is the object
     * on which the predicate operation should apply. For instance in BiPredicate, the input value is the
     * first parameter t of method BiPredicate.test(t, u). The other argument is the args parameters of this method.
     * @throws InvalidQueryException if arguments are not valid to the operation
     */
    public abstract T translate(CONTEXT context, List<Object> arguments);

    /**
     * Test if the operation can be translated from the RSQL.
     * @param cop : the comparison operator
     * @return true if the operation can be translated, false otherwise
     */
    public boolean canHandle(ComparisonOperator cop) {
        // Matching is by symbol string only. The operator's multi-value flag is not compared.
        return representations.contains(cop.getSymbol());
    }

    /**
     * Test if the operation is unary.
     * @return false by default.
     */
    public boolean isUnaryOperation() {
        // Subclasses override this to declare a unary operation.
        return false;
    }

    /**
     * Test if the operation takes multi-value arguments
     * @return false by default.
     */
    public boolean hasMultiValueArgs() {
        // Subclasses override this to accept list arguments. The value is read when the op is
        // registered in SupportedComparisonOps.
        return false;
    }

    /**
     * Equality requires the exact same runtime class and the same symbols in the same order. The
     * method is final, so subclasses cannot widen it.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TranslationOp<?, ?> that = (TranslationOp<?, ?>)o;
        return Objects.equals(this.representations, that.representations);
    }

    @Override
    public final int hashCode() {
        // This is consistent with equals: it hashes only the representations.
        return Objects.hash(this.representations);
    }

}

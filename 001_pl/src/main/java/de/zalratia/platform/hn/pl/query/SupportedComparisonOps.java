package de.zalratia.platform.hn.pl.query;

import cz.jirutka.rsql.parser.ast.ComparisonOperator;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Ops supported for comparison.
 * @param <T> :the type of the implemented ops
 */
public class SupportedComparisonOps<CONTEXT, T> {

    /**
     * The op translations
     */
	private Collection<TranslationOp<CONTEXT, T>> translations;
	
	/**
	 * The comparison ops accepted
	 */
	private Set<ComparisonOperator> comparisonOps;

	/**
	 * Constructor
	 */
	public SupportedComparisonOps() {
	    translations = new LinkedList<>();
	    comparisonOps = new HashSet<>();
	}

	/**
	 * Constructor.
	 * @param ops :the ops to add to the set of supported ops.
	 */
	public SupportedComparisonOps(Iterable<TranslationOp<CONTEXT, T>> ops) {
	    // Delegates to the no-arg constructor so the collections exist before ops are added.
	    this();
        for (TranslationOp<CONTEXT, T> op : ops) {
            add(op);
        }
    }

    /**
     * Copy constructor
     * @param other the op set to copy to this object.
     */
    public SupportedComparisonOps(SupportedComparisonOps<CONTEXT, T> other) {
        // This is a shallow copy: the collections are new, but the TranslationOp instances are
        // shared.
        translations = new LinkedList<>(other.translations);
        comparisonOps = new HashSet<>(other.comparisonOps);
    }
	
	/**
	 * Return the comparison operators supported
	 * @return the set of supported comparison operators
	 */
	public Set<ComparisonOperator> getOps() {
	    // Returns the live set that the RSQL parser is built from.
	    return comparisonOps;
	}
	
	/**
	 * Return the registered translation operations
	 * @return a copy of internal list, safe to modify
	 */
	public Collection<TranslationOp<CONTEXT, T>> getRegisteredTranslationOperations() {
	    // Callers get a copy, so changes to it do not affect lookups.
	    return new LinkedList<>(translations);
	}

    /**
     * Add an operation.
     * @param op : the operation to add
     * @return this object.
     */
    private SupportedComparisonOps<CONTEXT, T> add(TranslationOp<CONTEXT, T> op) {
        // Translations keep insertion order. forComparisonOperator returns the first match, so an
        // op added earlier wins on a shared symbol.
        translations.add(op);
        for (String rep : op.getRepresentations()) {
            // One parser operator per symbol. The multi-value flag tells the parser whether a list
            // argument such as (a,b) is allowed.
            comparisonOps.add(new ComparisonOperator(rep, op.hasMultiValueArgs()));
        }
        return this;
    }

	/**
	 * Retrieve the translation operation corresponding to the RSQL comparison operation
	 * @param cop :The RSQL comparison operator
	 * @return the corresponding translation operation in the translations set, or null if none was found
	 */
	public TranslationOp<CONTEXT, T> forComparisonOperator(ComparisonOperator cop) {
	    for (TranslationOp<CONTEXT, T> o : translations) {
	        if (o.canHandle(cop)) {
	            return o;
	        }
	    }
	    // Null means no registered op handles the symbol.
	    return null;
	}
}

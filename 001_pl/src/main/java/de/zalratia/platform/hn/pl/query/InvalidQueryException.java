package de.zalratia.platform.hn.pl.query;

/**
 * Unchecked, so that visitor methods and lambdas can throw it when a query or sort attribute is
 * not valid for a type.
 */
public class InvalidQueryException extends RuntimeException {

    public InvalidQueryException(String message) {
        super(message);
    }
}

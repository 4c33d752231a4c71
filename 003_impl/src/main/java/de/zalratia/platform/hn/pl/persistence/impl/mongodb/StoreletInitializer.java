package de.zalratia.platform.hn.pl.persistence.impl.mongodb;

import de.zalratia.platform.hn.pl.persistence.impl.util.ThrowingConsumer;

/**
 * As part of the storelet initialization, we can specify a method that is called after
 * creating a {@link MongoStorelet} instance.
 */
@FunctionalInterface
public interface StoreletInitializer extends ThrowingConsumer<InitializationContext, Exception> {
}

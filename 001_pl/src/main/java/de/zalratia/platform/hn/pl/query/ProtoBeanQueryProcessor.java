package de.zalratia.platform.hn.pl.query;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Timestamp;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.Node;

import de.zalratia.platform.hn.pl.persistence.api.QueryOptions;
import de.zalratia.platform.hn.pl.persistence.util.Path;
import de.zalratia.platform.hn.pl.persistence.util.ProtobufUtils;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Class to process a ProtoBeans stream with a given query and sort options.
 *
 */
public class ProtoBeanQueryProcessor<T extends Message> {
    /**
     * Comparator for timestamps
     */
    private static class TimestampComparator implements Comparator<Timestamp> {

        /**
         * A null timestamp sorts after any non-null one, and two nulls compare equal.
         */
        @Override
        public int compare(Timestamp o1, Timestamp o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }
            // Both values become Instants, so seconds and nanos are compared together.
            Instant t1 = ProtobufUtils.createInstantFrom(o1);
            Instant t2 = ProtobufUtils.createInstantFrom(o2);
            return t1.compareTo(t2);
        }
    }

    /**
     * FIQL operations supported
     */
    private final SupportedBeanBasedOps<T> supportedOps;

    /**
     * Descriptor of the protobuf type to process
     */
    private final Descriptor descriptor;

    /**
     * Default comparators of MESSAGE attributes, indexed by Descriptor
     */
    private final Map<Descriptor, Comparator<? extends Message>> defaultComparators;

    /**
     * Constructor.
     * @param messageType :the message type to process
     * @param supportedOps :the supported ops
     */
    public ProtoBeanQueryProcessor(Class<T> messageType, SupportedBeanBasedOps<T> supportedOps) {
        this.supportedOps = supportedOps;
        this.descriptor = ProtobufUtils.getDescriptorForClass(messageType);
        this.defaultComparators = new HashMap<>();
        // Timestamp is the only MESSAGE type sortable out of the box. Other message types need an
        // entry in this map, keyed by their descriptor.
        this.defaultComparators.put(Timestamp.getDescriptor(), new TimestampComparator());
    }

    protected SupportedBeanBasedOps<T> getSupportedOps() {
        return supportedOps;
    }

    protected Descriptor getDescriptor() {
        return this.descriptor;
    }

    /**
     * @return default comparators for MESSAGE attributes.
     */
    public Map<Descriptor, Comparator<? extends Message>> getDefaultComparators() {
        // This returns the live map, so entries callers add here are used by comparators built
        // afterwards.
        return this.defaultComparators;
    }

    /**
     * Compute an endpoint resource predicate for filtering from a FIQL query.
     * @param fiqlQuery :the query, null/empty if no query was sent
     * @return the endpoint filtering the stream based on the query.
     * @throws InvalidQueryException :if the supplied query is not allowed
     */
    protected Predicate<T> computeQueryFilter(String fiqlQuery) {
        // A null or empty query keeps every element.
        if (fiqlQuery == null || fiqlQuery.isEmpty()) {
            return t -> true;
        }

        // parse query
        RSQLParser parser = new RSQLParser(getSupportedOps().getOps());
        // The parser is built with the supported operator set, so operators outside that set are
        // rejected while parsing.
        Node rootNode = parser.parse(fiqlQuery);
        ProtoBeanRsqlVisitor<T> v = new ProtoBeanRsqlVisitor<>(getSupportedOps(), getDescriptor());
        // The visitor validates field paths while it builds the predicate. An unknown field
        // therefore fails here, before any element is read.
        Predicate<T> fn = rootNode.accept(v);
        return fn;
    }

    /**
     * An element without the field sorts before one that has it when sortOrder is 1, and after it
     * when sortOrder is -1. Two elements without it compare equal.
     */
    protected Comparator<T> createComparator(Path path, int sortOrder, BiFunction<Object, Object, Integer> sortFn) {
        return (elt1, elt2) -> {
            boolean e1HasField = ProtobufUtils.isFieldPresent(elt1, path);
            boolean e2HasField = ProtobufUtils.isFieldPresent(elt2, path);
            if (!e1HasField && !e2HasField) {
                return 0;
            }
            if (e1HasField && !e2HasField) {
                return 1 * sortOrder;
            }
            if (!e1HasField && e2HasField) {
                return -1 * sortOrder;
            }
            Object fv1 = ProtobufUtils.getFieldValueForPath(elt1, path);
            Object fv2 = ProtobufUtils.getFieldValueForPath(elt2, path);

            // sortOrder is 1 or -1, so the sign of the value comparison flips for descending
            // sorts.
            return sortOrder * sortFn.apply(fv1, fv2);
        };
    }

    /**
     * Append a comparator based on a field
     * @param prevComp previous comparator
     * @param sortOrder sort order (1 = asc, -1 desc)
     * @param fieldName the field to use for comparison
     * @return a comparator comparing using prevComp first (if any), then breaking ties via 'fieldName'
     */
    protected Comparator<T> appendComputeSortComparator(Comparator<T> prevComp, int sortOrder, String fieldName) {
        Path path = ProtobufUtils.getPathForFieldName(fieldName, getDescriptor());
        // A null path means the name does not resolve in this type.
        if (path == null) {
            throw new InvalidQueryException(
                    "Attribute '" + fieldName + "' is not known in type " + getDescriptor().getFullName());
        }
        Comparator<T> newComp = null;
        FieldDescriptor compareField = path.getDestinationField();
        // Message-typed fields can only be sorted with a comparator registered for the field's own
        // message descriptor.
        if (compareField.getType() == FieldDescriptor.Type.MESSAGE) {
            Descriptor fieldProtobufType = compareField.getMessageType();
            // The raw type lets the comparator accept the untyped values returned by
            // getFieldValueForPath.
            Comparator c = getDefaultComparators().get(fieldProtobufType);
            if (c == null) {
                throw new InvalidQueryException("Attribute '" + fieldName + "' cannot be sorted in "
                        + getDescriptor().getFullName() + " because it's of type MESSAGE"
                        + " and no default comparator available");
            } else {
                // create a comparator that fetches the right field
                // then invoke the comparator
                newComp = createComparator(path, sortOrder, (v1, v2) -> c.compare(v1, v2));
            }
        } else {
            newComp = createComparator(path, sortOrder, (v1, v2) -> {
                // Scalars use their natural ordering. A non-Comparable value throws only while
                // sorting, not when the comparator is built.
                if (v1 instanceof Comparable) {
                    return ((Comparable) v1).compareTo(v2);
                }
                throw new InvalidQueryException("values are not comparable");
            });
        }
        Comparator<T> compToAdd = newComp;
        Comparator<T> cmp = null;
        // The first attribute decides the order on its own. Each later attribute is consulted only
        // when all earlier ones compare equal.
        if (prevComp == null) {
            cmp = compToAdd;
        } else {
            cmp = (elt1, elt2) -> {
                return prevComp.compare(elt1, elt2) != 0 ? prevComp.compare(elt1, elt2) : compToAdd.compare(elt1, elt2);
            };
        }
        return cmp;
    }

    /**
     * Compute the sorting comparator based on query options or null if no comparator is available
     * @param queryOptions the query options (including attributes used for sorting)
     * @return a comparator used to sort elements in the stream
     * @throws InvalidQueryException :if the supplied order by attributes is not valid
     */
    @SuppressWarnings("unchecked")
    protected Comparator<T> computeSortComparator(QueryOptions queryOptions) {
        Comparator<T> cmp = null;
        // A null result means no sorting, and processBeans then skips the sorted step.
        if (!queryOptions.hasAttributesToSort()) {
            return cmp;
        }
        List<String> ascendingSortedAttributes = queryOptions.getAscendingSortedAttributes();
        List<String> descendingSortedAttributes = queryOptions.getDescendingSortedAttributes();

        // append sort on ascending, then descending attributes
        for (String fieldName : ascendingSortedAttributes) {
            cmp = appendComputeSortComparator(cmp, 1, fieldName);
        }
        for (String fieldName : descendingSortedAttributes) {
            cmp = appendComputeSortComparator(cmp, -1, fieldName);
        }
        return cmp;
    }

    /**
     * Process a stream of ProtoBeans.
     * @param sourceStream :the source stream to process
     * @param query :the FIQL filtering query, may be null or empty if no filtering
     * @return the filtered stream
     * @throws InvalidQueryException :if the supplied query is not valid
     */
    public Stream<T> processBeans(Stream<T> sourceStream, String query) {
        return processBeans(sourceStream, query, null, null);
    }

    /**
     * Process a stream of ProtoBeans.
     * @param sourceStream :the source stream to process
     * @param query :the FIQL filtering query, may be null or empty if no filtering
     * @return the filtered-then-sorted stream
     * @param sortedAttrsAsc :the comma-separated list of attributes to sort ascending, may be null or empty if no
     *        ascending sort
     * @param sortedAttrsDesc :the comma-separated list of attributes to sort descending, may be null or empty if no
     *        descending sort
     * @throws InvalidQueryException :if the supplied query or order by attributes is/are not valid
     */
    public Stream<T> processBeans(Stream<T> sourceStream, String query, String sortedAttrsAsc, String sortedAttrsDesc) {
        Objects.requireNonNull(sourceStream, "sourceStream must not be null");
        // Null sort lists are treated as empty strings, so split never runs on null.
        if (sortedAttrsAsc == null) {
            sortedAttrsAsc = "";
        }
        if (sortedAttrsDesc == null) {
            sortedAttrsDesc = "";
        }
        QueryOptions queryOptions =
                new QueryOptions().sortAscending(sortedAttrsAsc.split(",")).sortDescending(sortedAttrsDesc.split(","));

        // Both are built eagerly, so invalid queries and unknown sort attributes throw here rather
        // than at the stream's terminal operation.
        Predicate<T> filterFn = computeQueryFilter(query);
        Comparator<T> sortComparator = computeSortComparator(queryOptions);

        // Filtering comes before sorting, so the comparator only sees elements that were kept.
        Stream<T> beanStream = sourceStream.filter(filterFn);
        if (sortComparator != null) {
            // The sorted step is lazy. Value comparison errors surface only when the stream is
            // consumed.
            beanStream = beanStream.sorted(sortComparator);
        }

        return beanStream;
    }

}

package app.database;

import kotlin.coroutines.Continuation;

import java.util.Collection;
import java.util.List;

/**
 * Every method here is a Kotlin suspend function whose result arrives through the continuation.
 */
public interface AggregationEvaluator {
    Object aggregate(Collection collection, Continuation continuation);

    /**
     * Eight lists of the same type: argument order is the only thing telling them apart.
     */
    Object aggregateAll(List list, List list2, List list3, List list4, List list5, List list6, List list7, List list8, Continuation continuation);

    Object aggregateBy(Collection collection, Collection collection2, Continuation continuation);

    Object aggregateValues(Collection collection, Continuation continuation);
}

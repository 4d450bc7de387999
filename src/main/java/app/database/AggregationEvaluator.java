/*
 * Declares aggregation over measurement metadata ids, scheduled visits and lists of datasets,
 * units and other metadata. Each method takes a Kotlin Continuation last and returns Object, the
 * shape of a suspending call.
 */
package app.database;

import kotlin.coroutines.Continuation;

import java.util.Collection;
import java.util.List;

public interface AggregationEvaluator {
    Object aggregate(Collection measurementMetaIds, Continuation continuation);

    Object aggregateAll(List datasets, List measurementMetas, List scheduledVisits, List scheduledVisitObservations, List dimensionMetas, List attributeMetas, List datasetDimensionMetas, List units, Continuation continuation);

    Object aggregateBy(Collection measurementMetaIds, Collection scheduledVisitIds, Continuation continuation);

    Object aggregateValues(Collection measurementMetaIds, Continuation continuation);
}

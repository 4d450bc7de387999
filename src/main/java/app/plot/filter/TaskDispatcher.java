/*
 * Contract keyed by overview element id: a Kotlin suspend method taking a filter model, and a Flow
 * of filter models for each id.
 */
package app.plot.filter;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

public interface TaskDispatcher {
    public Object dispatch(
        int overviewElementId,
        OverviewFilterModel overviewFilterModel,
        Continuation<? super kotlin.Unit> continuation
    );

    public Flow<OverviewFilterModel> getHandler(int overviewElementId);
}

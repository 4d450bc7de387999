/*
 * Declares one provide call in the JVM shape of a Kotlin suspend function. It takes trial details,
 * a filter, a flag and a string.
 */
package app.api.requests;

import app.chart.TrialAndDatasetDetails;

import app.plot.filter.OverviewFilterModel;

import kotlin.coroutines.Continuation;

public interface ResultProvider {
    Object provide(TrialAndDatasetDetails trialAndDatasetDetails, OverviewFilterModel overviewFilterModel, boolean z, String str, Continuation continuation);
}

package app.chart

import kotlinx.coroutines.flow.StateFlow

/**
 * The observation groups of one trial as app/session/MeasurementSession loads them, each with its taken and total
 * measurement counts, in the form siteselection/TrialDatasetScreen's bindContent lists them.
 */
data class MeasurementList(
    val observationDataSets: List<Pair<ObservationGroup, Pair<StateFlow<DataState<*>>, StateFlow<DataState<*>>>>>
)

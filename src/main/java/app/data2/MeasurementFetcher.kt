package app.data2

import app.chart.TrialMeasurementDataModel

/**
 * The measurements of a trial with their scheduled visits, as the overview filter lists them
 * (app/trial4/MeasurementLoader): forId is whether the trial has scheduled visits, which picks the
 * store query; the view type and sample limit are passed along.
 */
interface MeasurementFetcher {
    suspend fun fetchMeasurements(
        id: Int,
        forId: Boolean,
        text: String?,
        number: Int?
    ): List<TrialMeasurementDataModel>
}

package app.data2

import app.chart.TrialAndDatasetDetails
import app.inappmessaging.storage.SelectableBrameTorWithOptionsModel
import app.trial.MeasurementFilterModel

/**
 * Builds the overview filter model of a trial (app/trial4/ChartDataLoader): its measurements,
 * choice options, dimensions and the trial's saved filters.
 */
interface ChartDataSource {
    suspend fun loadChartData(
        trial: TrialAndDatasetDetails,
        sortFields: List<SelectableBrameTorWithOptionsModel>,
        searchTerm: String?,
        viewType: String?,
        sampleLimit: Int?
    ): MeasurementFilterModel
}

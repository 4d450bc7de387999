package app.analysis

import app.models.MeasurementAnalysisJobModel

/**
 * Records an analysis outcome in the fact store and its log (written from its implementation, FactRecorder):
 * recordFact writes a fact's orders with an empty value, recordJob a job's result value.
 */
interface Navigator {
    fun recordFact(factId: String, order: Int, targetOrder: Int)

    fun recordJob(job: MeasurementAnalysisJobModel, measurementValue: String)
}

package app.analysis

import app.analysis.model.AnalysisResult
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.MeasurementAnalysisJobModel
import app.trait.action.CanopyType
import app.trait.action.TraitActionModel
import overview.models.ColumnKey
import overview.models.TrialPlotKey

/**
 * One kind of canopy analysis (written from its implementations, app/canopy/fact): turns a picture value into an
 * analysis job for the target measurement and computes the job's result.
 */
interface FactSource {
    val canopyKind: CanopyType

    fun createFact(
        trialId: Int,
        factId: String,
        columnKey: ColumnKey,
        plotKey: TrialPlotKey,
        value: FactMeasurementModel,
        targetBrameTorId: Int,
        targetMeasurementOrder: Int,
        action: TraitActionModel
    ): MeasurementAnalysisJobModel

    suspend fun calculate(input: MeasurementAnalysisJobModel): AnalysisResult

    fun getMeasurementId(measurement: FactMeasurementValue): String?
}

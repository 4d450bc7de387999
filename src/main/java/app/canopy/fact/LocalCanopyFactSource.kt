/*
 * Turns a picture measurement into a local canopy analysis job and later runs that job through the
 * injected Analyzer as a bitmap request. createFact accepts any action and only requires a picture
 * value. It copies the source id and order, points the column at the target id and leaves the
 * model id and prompt null. calculate rebuilds a bitmap request from the job's inputValue alone
 * and casts the analyzer's answer to a ratio result. getMeasurementId returns the picture name for
 * pictures and null otherwise.
 */
package app.canopy.fact

import app.analysis.Analyzer
import app.analysis.FactSource
import app.analysis.model.AnalysisRequest
import app.analysis.model.AnalysisResult
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.MeasurementAnalysisJobModel
import app.trait.action.CanopyType
import app.trait.action.TraitActionModel
import overview.models.ColumnKey
import overview.models.TrialPlotKey
import kotlinx.datetime.Clock

class LocalCanopyFactSource(calculator: Analyzer) : FactSource {


    private val calculator: Analyzer = calculator
    override val canopyKind: CanopyType
        get() = CanopyType.LOCAL_CANOPY

    /**
     * Only inputValue is read, so jobs with any modelId or prompt, null included, are accepted
     * here.
     */
    private fun toCalculationInput(job: MeasurementAnalysisJobModel): AnalysisRequest.BitmapRequest {

        return AnalysisRequest.BitmapRequest(
            path = job.inputValue
        )
    }

    /**
     * Unlike the AI source, the action is not checked or read, so any TraitActionModel is
     * accepted.
     */
    override fun createFact(
        trialId: Int,
        factId: String,
        columnKey: ColumnKey,
        plotKey: TrialPlotKey,
        value: FactMeasurementModel,
        targetBrameTorId: Int,
        targetMeasurementOrder: Int,
        action: TraitActionModel
    ): MeasurementAnalysisJobModel {
        val actionValue = value.value
        // A measurement that is not a picture throws IllegalArgumentException and no job is
        // created.
        require(actionValue is FactMeasurementValue.PictureValueModel)
        val sourceBrameTorId: Int = value.brameTorId
        val sourceMeasurementOrder: Int = value.order
        val measurementType =
            (value.value as FactMeasurementValue.PictureValueModel).type
        // The column key is copied with the target id, so the result lands in the target column
        // while brameTorId and measurementOrder still name the source picture.
        return MeasurementAnalysisJobModel(
            trialId = trialId,
            factId = factId,
            columnKey = columnKey.copy(brameTorId = targetBrameTorId),
            plotKey = plotKey,
            brameTorId = sourceBrameTorId,
            measurementOrder = sourceMeasurementOrder,
            measurementType = measurementType,
            targetBrameTorId = targetBrameTorId,
            targetMeasurementOrder = targetMeasurementOrder,
            analysisType = canopyKind,
            inputValue = actionValue.picture.name,
            timestamp = Clock.System.now(),
            modelId = null,
            prompt = null
        )
    }

    /** throws when canopy cannot be calculated,*/
    override suspend fun calculate(input: MeasurementAnalysisJobModel): AnalysisResult.RatioResult {
        // A null answer leads to the "calculation failed" exception; a non-null answer of another
        // AnalysisResult kind throws ClassCastException on this cast.
        val output = calculator.analyze(toCalculationInput(input)) as AnalysisResult.RatioResult?
        return output ?: throw kotlin.Exception("calculation failed")

    }


    /**
     * The returned name matches the inputValue that createFact stores for the same picture.
     */
    override fun getMeasurementId(measurement: FactMeasurementValue): String? {
        return if (measurement is FactMeasurementValue.PictureValueModel) {
            measurement.picture.name
        } else {
            null
        }
    }

    fun getCalculator(): Analyzer {
        return this.calculator
    }

}

/*
 * Turns a picture measurement into an AI canopy analysis job, then runs that job through the
 * injected Analyzer as an image request. createFact checks the action and measurement types and
 * copies the source measurement's id and order into the job. It points the job's column at the
 * target id and stamps the job with the current time and the action's model and prompt. calculate
 * rebuilds an image request from the stored job with toCalculationInput and casts the analyzer's
 * answer to a score result.
 */
package app.canopy.fact

import app.analysis.Analyzer
import app.analysis.FactSource
import app.analysis.model.AnalysisRequest
import app.analysis.model.AnalysisResult
import app.models.FactMeasurementModel
import app.models.FactMeasurementValue
import app.models.MeasurementAnalysisJobModel
import app.trait.action.AiCanopyTraitActionModel
import app.trait.action.CanopyType
import app.trait.action.TraitActionModel
import overview.models.ColumnKey
import overview.models.TrialPlotKey
import kotlinx.datetime.Clock

class AiCanopyFactSource(calculator: Analyzer) : FactSource {


    private val calculator: Analyzer = calculator

    /**
     * Every job built by createFact carries this value as analysisType.
     */
    override val canopyKind: CanopyType
        get() = CanopyType.AI_CANOPY


    /** builds the image request the calculator needs from a job */
    private fun toCalculationInput(job: MeasurementAnalysisJobModel): AnalysisRequest.ImageRequest {
        // Jobs from createFact carry action.model and action.prompt, so this only fails for a job
        // whose model or prompt is null, such as one built with modelId = null; it throws
        // IllegalArgumentException before the analyzer is called.
        require(job.modelId != null)
        require(job.prompt != null)
        // imagePath receives inputValue, which createFact fills with the picture's name, the same
        // string getMeasurementId returns.
        return AnalysisRequest.ImageRequest(
            imagePath = job.inputValue,
            model = job.modelId,
            prompt = job.prompt
        )
    }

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
        // Any other action kind throws IllegalArgumentException; past this line action is treated
        // as AiCanopyTraitActionModel, which is how action.model and action.prompt are read below.
        require(action is AiCanopyTraitActionModel)
        require(actionValue is FactMeasurementValue.PictureValueModel)
        val sourceBrameTorId: Int = value.brameTorId
        val sourceMeasurementOrder: Int = value.order
        val measurementType =
            (value.value as FactMeasurementValue.PictureValueModel).type
        // brameTorId and measurementOrder describe the source picture, while the target fields and
        // the copied columnKey name where the result will be written.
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
            modelId = action.model,
            prompt = action.prompt
        )

    }

    /** throws when canopy cannot be calculated,*/
    override suspend fun calculate(input: MeasurementAnalysisJobModel): AnalysisResult.ScoreResult {
        // A null answer from the analyzer becomes the "calculation failed" exception below; a
        // non-null answer of another AnalysisResult kind throws ClassCastException on this cast
        // instead.
        val output = calculator.analyze(toCalculationInput(input)) as AnalysisResult.ScoreResult?
        @Suppress("UNCHECKED_CAST") return output
            ?: throw kotlin.Exception("calculation failed")
    }


    /**
     * For a picture this yields the same name that createFact stores as the job's inputValue;
     * every other measurement kind has no id here.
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

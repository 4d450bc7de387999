package app.models

import kotlinx.datetime.Instant
import app.trait.action.CanopyType
import overview.models.ColumnKey
import overview.models.TrialPlotKey

/**
 * The measurement analysis job model.
 */
data class MeasurementAnalysisJobModel(
    val trialId: Int,
    val factId: String,
    val columnKey: ColumnKey,
    val plotKey: TrialPlotKey,
    val brameTorId: Int,
    val measurementOrder: Int,
    val measurementType: MeasurementType2,
    val targetBrameTorId: Int,
    val targetMeasurementOrder: Int,
    val analysisType: CanopyType,
    val inputValue: String,
    val timestamp: Instant,
    val modelId: String?,
    val prompt: String?
) : Model

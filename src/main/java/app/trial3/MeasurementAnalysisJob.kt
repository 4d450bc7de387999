package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.models.MeasurementType2
import app.trait.action.CanopyType
import overview.models.ColumnKey
import overview.models.TrialPlotKey
import kotlinx.datetime.Instant

/**
 * modelId and prompt may be null. Every other field is required.
 */
data class MeasurementAnalysisJob(
  val trialId: Int,
  val factId: String,
  val brameTorId: Int,
  val measurementOrder: Int,
  val measurementType: MeasurementType2,
  val targetBrameTorId: Int,
  val targetMeasurementOrder: Int,
  val columnKey: ColumnKey,
  val plotKey: TrialPlotKey,
  val analysisType: CanopyType,
  val inputValue: String,
  val createdTimestamp: Instant,
  val modelId: String?,
  val prompt: String?,
) {
  /**
   * There is one adapter per column whose Kotlin type differs from its stored type. Int
   * columns are stored as Long, the other adapted columns (Instant too) as String. factId and
   * inputValue have no adapter.
   */
  public class MeasurementAnalysisJobAdapter(
    val trialIdAdapter: ColumnAdapter<Int, Long>,
    val brameTorIdAdapter: ColumnAdapter<Int, Long>,
    val measurementOrderAdapter: ColumnAdapter<Int, Long>,
    val measurementTypeAdapter: ColumnAdapter<MeasurementType2, String>,
    val targetBrameTorIdAdapter: ColumnAdapter<Int, Long>,
    val targetMeasurementOrderAdapter: ColumnAdapter<Int, Long>,
    val columnKeyAdapter: ColumnAdapter<ColumnKey, String>,
    val plotKeyAdapter: ColumnAdapter<TrialPlotKey, String>,
    val analysisTypeAdapter: ColumnAdapter<CanopyType, String>,
    val createdTimestampAdapter: ColumnAdapter<Instant, String>,
  )
}

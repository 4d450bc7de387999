/*
 * Models a trait action row. It holds type and trigger strings, an optional target value, sound
 * name, CanopyType, model and prompt, plus source and target BrameTor ids and a trial id. The
 * nested holder carries the adapters for the non-String columns.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.trait.action.CanopyType

public data class TraitAction2(
  public val traitId: Int,
  public val type: String,
  public val trigger: String,
  public val targetMeasurementValue: String?,
  public val soundName: String?,
  public val analysisActionType: CanopyType?,
  public val model: String?,
  public val prompt: String?,
  public val sourceBrameTorId: Int,
  public val targetBrameTorId: Int,
  public val trialId: Int,
) {
  /**
   * The printed label is TraitAction, and traitId is shown as id.
   */
  override fun toString(): String = """TraitAction(id=$traitId, type=$type, trigger=$trigger, targetMeasurementValue=$targetMeasurementValue, soundName=$soundName, analysisActionType=$analysisActionType, model=$model, prompt=$prompt, sourceBrameTorId=$sourceBrameTorId, targetBrameTorId=$targetBrameTorId, trialId=$trialId)"""

  /**
   * Four adapters convert Int values to Long columns, and analysisActionTypeAdapter converts
   * CanopyType to a String column.
   */
  public class TraitActionAdapters(
    public val idAdapter: ColumnAdapter<Int, Long>,
    public val analysisActionTypeAdapter: ColumnAdapter<CanopyType, String>,
    public val sourceBrameTorIdAdapter: ColumnAdapter<Int, Long>,
    public val targetBrameTorIdAdapter: ColumnAdapter<Int, Long>,
    public val trialIdAdapter: ColumnAdapter<Int, Long>,
  )
}

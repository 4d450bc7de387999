/*
 * Describes a planned trial visit: its order, day offsets, allowed visit counts and date
 * requirements.
 */
package app.models


data class ScheduledVisitModel(
  val id: Int,
  val name: String,
  val code: String,
  val order: Int,
  val daysAfterPlanting: Int?,
  val daysOffset: Int?,
  val minVisitsCount: Int,
  val maxVisitsCount: Int?,
  val isDateRequired: Boolean,
  val baseDateId: Int?,
  val trialId: Int
) : Model

/*
 * Holds one staff permission row that ties an id to a trial, with an optional scheduled visit and
 * site, and compares instances by value. The nested adapter class groups the column adapters that
 * turn the Int fields into Long database columns and back; siteId has no adapter.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

class StaffPermission2(
  val id: Int,
  val trialId: Int,
  val scheduledVisitId: Int?,
  val siteId: String?
) {
  class StaffPermissionAdapter(
    val idAdapter: ColumnAdapter<Int, Long>,
    val trialIdAdapter: ColumnAdapter<Int, Long>,
    val scheduledVisitIdAdapter: ColumnAdapter<Int, Long>
  )

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is StaffPermission2) return false
    if (id != other.id) return false
    if (trialId != other.trialId) return false
    if (scheduledVisitId != other.scheduledVisitId) return false
    if (siteId != other.siteId) return false
    return true
  }

  override fun hashCode(): Int {
    var result = id
    result = 31 * result + trialId
    // A null visit or site adds 0, so two objects that equals treats as the same also get the same
    // hash.
    result = 31 * result + (scheduledVisitId?.hashCode() ?: 0)
    result = 31 * result + (siteId?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "StaffPermission(id=$id, trialId=$trialId, scheduledVisitId=$scheduledVisitId, siteId=$siteId)"
  }
}

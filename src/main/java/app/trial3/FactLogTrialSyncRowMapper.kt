/*
 * Turns an untyped row of 27 values into a GetForTrialSync. Its layout and checks match the
 * GetForSync mapper: 17 FactLog values, seven nullable measurement values and three non-null
 * values. map casts each position in turn and passes the result to createRow.
 */
package app.trial3

import kotlinx.datetime.Instant
import app.models.MeasurementType2
import app.models.SyncState
import app.sync.model2.GetForTrialSync
import db.query.RowMapper

internal object FactLogTrialSyncRowMapper: RowMapper<GetForTrialSync> {
  
  /**
   * Each value is forwarded to GetForTrialSync by position, so reordering these parameters would
   * move values into other fields.
   */
  fun createRow(
    id: String,
    timestamp: Instant,
    createdTimestamp: Instant,
    latitude: Double?,
    longitude: Double?,
    altitude: Double?,
    horizontalAccuracy: Double?,
    verticalAccuracy: Double?,
    locationValidUntil: Instant?,
    updatedAttributes: List<String>?,
    state: SyncState,
    isDeleted: Boolean,
    version: Int,
    historyId: String,
    sourceId: String,
    visitId: String?,
    datasetId: Int,
    bluetoothid: MeasurementType2?,
    value_when_ble: Int?,
    double: String?,
    double_1: String?,
    double_2: String?,
    int: Int?,
    int_1: Int?,
    order: Int,
    type: Int,
    type_: MeasurementType2,
  ): GetForTrialSync = GetForTrialSync(
    id,
    timestamp,
    createdTimestamp,
    latitude,
    longitude,
    altitude,
    horizontalAccuracy,
    verticalAccuracy,
    locationValidUntil,
    updatedAttributes,
    state,
    isDeleted,
    version,
    historyId,
    sourceId,
    visitId,
    datasetId,
    bluetoothid,
    value_when_ble,
    double,
    double_1,
    double_2,
    int,
    int_1,
    order,
    type,
    type_
  )

  override fun map(vararg os: Any?): GetForTrialSync {
    // The size check runs before any cast, so a short or long row fails with
    // IllegalArgumentException rather than an index error. A wrongly typed value, or a null where
    // the type is non-null, fails at its cast.
    require(os.size == 27) {"Expected 27 arguments"}
    return createRow(
      os[0] as String,
      os[1] as Instant,
      os[2] as Instant,
      os[3] as Double?,
      os[4] as Double?,
      os[5] as Double?,
      os[6] as Double?,
      os[7] as Double?,
      os[8] as Instant?,
      os[9] as List<String>?,
      os[10] as SyncState,
      os[11] as Boolean,
      os[12] as Int,
      os[13] as String,
      os[14] as String,
      os[15] as String?,
      os[16] as Int,
      os[17] as MeasurementType2?,
      os[18] as Int?,
      os[19] as String?,
      os[20] as String?,
      os[21] as String?,
      os[22] as Int?,
      os[23] as Int?,
      os[24] as Int,
      os[25] as Int,
      os[26] as MeasurementType2
    )
  }
}

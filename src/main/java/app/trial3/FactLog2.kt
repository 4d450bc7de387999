/*
 * Represents one logged state of a fact record: its timestamps, an optional location fix with
 * accuracies and an expiry, the attributes updated, its sync state, deletion flag and version, and
 * links to history, source, visit and dataset. Equality and hashing cover all seventeen fields, so
 * two logs match only when every recorded value matches. The nested adapter lists the converters a
 * database layer needs for the columns stored as text or Long rather than in their field types.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter
import app.models.SyncState
import kotlinx.datetime.Instant

class FactLog2(
  val id: String,
  val timestamp: Instant,
  val createdTimestamp: Instant,
  val latitude: Double?,
  val longitude: Double?,
  val altitude: Double?,
  val horizontalAccuracy: Double?,
  val verticalAccuracy: Double?,
  val locationValidUntil: Instant?,
  val updatedAttributes: List<String>?,
  val state: SyncState,
  val isDeleted: Boolean,
  val version: Int,
  val historyId: String,
  val sourceId: String,
  val visitId: String?,
  val datasetId: Int
    ) {
  /**
   * The text prints the class as FactLog and includes nullable fields as the word null when they
   * are absent.
   */
  override fun toString(): String =
    "FactLog(id=$id, timestamp=$timestamp, createdTimestamp=$createdTimestamp, latitude=$latitude" +
      ", longitude=$longitude, altitude=$altitude, horizontalAccuracy=$horizontalAccuracy" +
      ", verticalAccuracy=$verticalAccuracy, locationValidUntil=$locationValidUntil" +
      ", updatedAttributes=$updatedAttributes, state=$state, isDeleted=$isDeleted, version=$version" +
      ", historyId=$historyId, sourceId=$sourceId, visitId=$visitId, datasetId=$datasetId)"

  /**
   * Nullable fields count as equal when both are null, and updatedAttributes is compared element
   * by element in order, as List equality does.
   */
  override fun equals(other: Any?): Boolean =
    other is FactLog2 &&
      this.id == other.id &&
      this.timestamp == other.timestamp &&
      this.createdTimestamp == other.createdTimestamp &&
      this.latitude == other.latitude &&
      this.longitude == other.longitude &&
      this.altitude == other.altitude &&
      this.horizontalAccuracy == other.horizontalAccuracy &&
      this.verticalAccuracy == other.verticalAccuracy &&
      this.locationValidUntil == other.locationValidUntil &&
      this.updatedAttributes == other.updatedAttributes &&
      this.state == other.state &&
      this.isDeleted == other.isDeleted &&
      this.version == other.version &&
      this.historyId == other.historyId &&
      this.sourceId == other.sourceId &&
      this.visitId == other.visitId &&
      this.datasetId == other.datasetId

  /**
   * Uses the same field order as equals with the 31-multiplier fold, so equal logs give equal
   * hashes.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + timestamp.hashCode()
    result = 31 * result + createdTimestamp.hashCode()
    // Each absent location value adds 0 at its step, so a log with no fix differs in hash from
    // another only through its remaining fields.
    result = 31 * result + (latitude?.hashCode() ?: 0)
    result = 31 * result + (longitude?.hashCode() ?: 0)
    result = 31 * result + (altitude?.hashCode() ?: 0)
    result = 31 * result + (horizontalAccuracy?.hashCode() ?: 0)
    result = 31 * result + (verticalAccuracy?.hashCode() ?: 0)
    result = 31 * result + (locationValidUntil?.hashCode() ?: 0)
    // A list hash depends on its elements and their order, matching the ordered comparison in
    // equals.
    result = 31 * result + (updatedAttributes?.hashCode() ?: 0)
    result = 31 * result + state.hashCode()
    result = 31 * result + isDeleted.hashCode()
    // version and datasetId are already Ints and enter the hash unchanged.
    result = 31 * result + version
    result = 31 * result + historyId.hashCode()
    result = 31 * result + sourceId.hashCode()
    result = 31 * result + (visitId?.hashCode() ?: 0)
    result = 31 * result + datasetId
    return result
  }

  /**
   * Converters for columns whose stored type differs from the field type. Int counters are stored
   * as Long; timestamps (TEXT, copied from Fact), the attribute list and sync state as String.
   */
  class FactLogAdapter(
    val timestampAdapter: ColumnAdapter<Instant, String>,
    val createdTimestampAdapter: ColumnAdapter<Instant, String>,
    val locationValidUntilAdapter: ColumnAdapter<Instant, String>,
    val updatedAttributesAdapter: ColumnAdapter<List<String>, String>,
    val stateAdapter: ColumnAdapter<SyncState, String>,
    val versionAdapter: ColumnAdapter<Int, Long>,
    val datasetIdAdapter: ColumnAdapter<Int, Long>
  )
}

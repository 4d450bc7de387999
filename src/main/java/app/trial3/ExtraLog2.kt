package app.trial3

import kotlinx.datetime.Instant

import app.models.SyncState

import app.cash.sqldelight.ColumnAdapter

/**
 * One ExtraLog row; version, historyId, sourceId and datasetId are always present, the location
 * fields optional.
 */
public data class ExtraLog2(
  public val id: String,
  public val timestamp: Instant,
  public val createdTimestamp: Instant,
  public val latitude: Double?,
  public val longitude: Double?,
  public val altitude: Double?,
  public val horizontalAccuracy: Double?,
  public val verticalAccuracy: Double?,
  public val locationValidUntil: Instant?,
  public val updatedAttributes: List<String>?,
  public val filename: String?,
  public val url: String?,
  public val comment: String?,
  public val state: SyncState,
  public val isCreatedLocally: Boolean,
  public val isDeleted: Boolean,
  public val isUploaded: Boolean,
  public val version: Int,
  public val historyId: String,
  public val sourceId: String,
  public val visitId: String?,
  public val datasetId: Int,
  public val brameTorId: Int?,
  public val factId: String?,
) {
  // Text form carries the table's name.
  override fun toString(): String = "ExtraLog(id=$id, timestamp=$timestamp, createdTimestamp=$createdTimestamp, " +
      "latitude=$latitude, longitude=$longitude, altitude=$altitude, horizontalAccuracy=$horizontalAccuracy, " +
      "verticalAccuracy=$verticalAccuracy, locationValidUntil=$locationValidUntil, " +
      "updatedAttributes=$updatedAttributes, filename=$filename, url=$url, comment=$comment, state=$state, " +
      "isCreatedLocally=$isCreatedLocally, isDeleted=$isDeleted, isUploaded=$isUploaded, version=$version, " +
      "historyId=$historyId, sourceId=$sourceId, visitId=$visitId, datasetId=$datasetId, " +
      "brameTorId=$brameTorId, factId=$factId)"

  /**
   * Each Instant field has its own text adapter despite sharing a type. updatedAttributes is stored as
   * one String, SyncState as text and Int columns as Long. The adapter types are non-null, so
   * nullable fields such as locationValidUntil and brameTorId cannot pass null through
   * them.
   */
  public class ExtraLogAdapters(
    public val timestampAdapter: ColumnAdapter<Instant, String>,
    public val createdTimestampAdapter: ColumnAdapter<Instant, String>,
    public val locationValidUntilAdapter: ColumnAdapter<Instant, String>,
    public val updatedAttributesAdapter: ColumnAdapter<List<String>, String>,
    public val stateAdapter: ColumnAdapter<app.models.SyncState, String>,
    public val versionAdapter: ColumnAdapter<Int, Long>,
    public val datasetIdAdapter: ColumnAdapter<Int, Long>,
    public val brameTorIdAdapter: ColumnAdapter<Int, Long>,
  )
}

package app.trial3

import kotlinx.datetime.Instant

import app.models.SyncState

/**
 * One Extra row, in the column order of its CREATE TABLE; datasetId and historyId are always
 * present, the location fields optional.
 */
public data class Extra(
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
  public val historyId: String,
  public val referenceDimensionId: String?,
  public val visitId: String?,
  public val datasetId: Int,
  public val brameTorId: Int?,
  public val factId: String?,
)

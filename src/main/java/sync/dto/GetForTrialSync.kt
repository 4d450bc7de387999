/*
 * Carries the same ten fields as GetForSync under a separate type for trial sync; data class
 * equality compares all ten.
 */
package sync.dto

import kotlinx.datetime.Instant as Timestamp

import app.models.AttributeType
import app.models.SyncState

data class GetForTrialSync(
    val id: String,
    val name: String,
    val anonymizedCode: String?,
    val state: SyncState,
    val createdTimestamp: Timestamp,
    val dimensionMetaId: Int,
    val value_: String?,
    val type: AttributeType?,
    val dimensionId: String?,
    val attributeMetaId: Int?
)

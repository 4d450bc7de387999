/*
 * Holds one record for sync: id, name, optional anonymized code, sync state, creation time,
 * dimension meta id, plus optional attribute value, type and ids.
 */
package sync.dto

import kotlinx.datetime.Instant as Timestamp

import app.models.AttributeType
import app.models.SyncState

data class GetForSync(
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

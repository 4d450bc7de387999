/*
 * Holds one dimension with its attribute values and sync state, and exposes it as a
 * FieldDescriptor keyed by its string id.
 */
package app.models

import kotlinx.datetime.Instant
import app.dataset.dimension.FieldDescriptor

data class DimensionModel(
	val id: String,
	override val name: String,
	val anonymizedCode: String?,
	val state: SyncState,
	val createdTimestamp: Instant,
	val dimensionMetaId: Int,
	val attributes: List<DimensionAttributeValueModel>
) : Model, FieldDescriptor {
	/**
	 * Always returns name, since no separate label is stored.
	 */
	val label: String
		get() = name
	override val idValue: String get() = id
}

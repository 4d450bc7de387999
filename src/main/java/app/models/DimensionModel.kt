package app.models

import kotlinx.datetime.Instant
import app.dataset.dimension.FieldDescriptor

data class DimensionModel(
	val id: String,
	val name: String,
	val anonymizedCode: String?,
	val state: SyncState,
	val createdTimestamp: Instant,
	val dimensionMetaId: Int,
	val attributes: List<DimensionAttributeValue>
) : Model, FieldDescriptor {
	/**
	 * label returns name, so a FieldDescriptor shows the name, never anonymizedCode.
	 */
	override val label: String
		get() = name
	override fun getIdValue(): String = id
}

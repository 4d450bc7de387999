/*
 * Maps a sync API dimension into a DimensionModel and converts each attribute with its own mapper.
 */
package app.models

import syncdata.SyncDataDimensionAPIModel

fun SyncDataDimensionAPIModel.toDimensionModel(): DimensionModel = DimensionModel(
	id = this.id,
	name = this.name,
	anonymizedCode = this.anonymizedCode,
	state = SyncState.SYNCED,
	createdTimestamp = this.createdTimestamp,
	dimensionMetaId = this.dimensionMetaId.toInt(),
	attributes = this.attributes.map { it.toDimensionAttributeValueModel() }
)

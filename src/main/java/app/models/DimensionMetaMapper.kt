/*
 * Builds a DimensionMetaModel from a synced dimension-meta API record, narrowing its id with
 * toInt().
 */
package app.models

import app.syncdata.SyncDataDimensionMetaAPIModel

internal fun SyncDataDimensionMetaAPIModel.toDimensionMeta(): DimensionMetaModel =
	DimensionMetaModel(
		id = this.id.toInt(),
		name = this.name,
		slug = this.slug,
		isDate = this.isDate
	)

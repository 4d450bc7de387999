/*
 * Holds one dimension meta and exposes it as DimensionMetaInfo, with its role flags derived only
 * from slug.
 */
package app.models

import app.dataset.dimension.DimensionMetaInfo

data class DimensionMetaModel(
	val id: Int,
	override val name: String,
	val slug: String?,
	val isDate: Boolean
) : Model, DimensionMetaInfo {
	override val idValue: String
		get() = id.toString()
	/**
	 * A null slug makes all three flags false, and each match is exact and case-sensitive.
	 */
	override val isSite: Boolean
		get() = slug == "site"
	override val isReplication: Boolean
		get() = slug == "replication"
	override val isCropVariety: Boolean
		get() = slug == "crop_variety"

	companion object
}

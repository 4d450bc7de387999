/*
 * Holds one measurement of a fact: its value, unit id and file url.
 */
package app.plot.db

data class FactForSyncMeasurementModel(
	val value: String?,
	val unit: Int?,
	val url: String?,
)

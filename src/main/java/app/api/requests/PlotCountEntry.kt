package app.api.requests

/**
 * One row of the per-plot counts that DefaultTotalMeasurementsCounter subtracts: grouped by
 * (groupId, subGroupId), then by entryKey.
 */
data class PlotCountEntry(
    val groupId: Int,
    val subGroupId: Int?,
    val entryKey: Int,
    val entryValue: Int,
)

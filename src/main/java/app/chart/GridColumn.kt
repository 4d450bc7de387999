/*
 * Describes one grid column by visit, dataset, repetition, measurement and dimensions, and reduces
 * it to a ColumnKey.
 */
package app.chart

import overview.models.ColumnKey

data class GridColumn(
    val columnIndex: Int,
    val visit: VisitInfo,
    val dataset: DatasetInfo,
    val repetitionIndex: Int,
    val brameTor: MeasurementInfo,
    val dimensions: List<DimensionValue>,
    val headers: List<GridHeader>,
    val isVisible: Boolean,
) {
    fun toSummary(): ColumnKey {
        return ColumnKey(
            visit.id,
            dataset.id,
            repetitionIndex,
            brameTor.id,
            dimensions
                .filter { it.id.isNotBlank() }
                .map { it.id }
                .toSet(),
        )
    }
}

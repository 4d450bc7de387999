/*
 * Reorders grid columns and header indices. sortColumns builds a sort key for each header and
 * compares two columns cell by cell in the given row order, then returns the reordered columns
 * with the permutation that produced them. indexHeaders maps each header's place in a requested
 * ordering to its place in the header list.
 */
package dataset.layout

import app.chart.GridHeader
import app.chart.Key.DatasetKey
import app.chart.Key.DimensionKey
import app.chart.Key.MeasurementKey
import app.chart.Key.VisitKey
import app.trial4.HeaderInfo
import kotlin.math.min

/**
 * Id to order index mapping
 */
typealias IdToOrderIndex = Int

class ColumnOrdering : HeaderOrdering {

  override fun sortColumns(
    headerInfoPerColumn: List<List<GridHeader?>>,
    rowOrder: List<Int>,
  ): Pair<List<List<GridHeader?>>, IntArray> {
    val columnCount = headerInfoPerColumn.size
    if (columnCount == 0) return headerInfoPerColumn to IntArray(0)

    val orderedIndices = (0 until columnCount).sortedWith { aIndex, bIndex ->
      compareRowsByColumns(rowOrder, headerInfoPerColumn, aIndex, bIndex)
    }
    val sorted = orderedIndices.map { headerInfoPerColumn[it] }
    // For each new position, the array holds that column's original index.
    return sorted to IntArray(orderedIndices.size) { idx -> orderedIndices[idx] }
  }

  override fun indexHeaders(
    orderedHeaderIds: List<HeaderId>,
    headers: List<HeaderInfo>,
  ): Map<HeaderId, IdToOrderIndex> {
    val hasSameSize = orderedHeaderIds.size == headers.size
    var counter = 0
    val reOrder = orderedHeaderIds.containsAll(headers.map { it.id })

    return headers.map {
      // An empty ordering, a size mismatch or a header id missing from the ordering each give the
      // identity map. Example: ordered [c, a, b] with headers [a, b, c] gives {1→0, 2→1, 0→2}.
      val order = if (orderedHeaderIds.isEmpty() || !hasSameSize || !reOrder) {
        counter
      } else {
        orderedHeaderIds.indexOf(it.id)
      }

      order to counter++
    }.toMap()
  }

  // --- Sorting helpers ---

  private fun compareRowKeys(a: List<Comparable<*>?>, b: List<Comparable<*>?>): Int {
    val size = min(a.size, b.size)
    for (i in 0 until size) {
      @Suppress("UNCHECKED_CAST")
      val result = (a[i] as Comparable<Any>).compareTo(b[i] as Any)
      if (result != 0) return result
    }
    // When one key is a prefix of the other, the shorter key sorts first.
    return a.size.compareTo(b.size)
  }

  private fun cellAt(columns: List<List<GridHeader?>>, columnIndex: Int, rowIndex: Int): GridHeader? =
    columns[columnIndex].getOrNull(rowIndex)

  private fun sortKeyOf(header: GridHeader?): List<Comparable<*>?> {
    // A null cell gets a single-element key that compares above every header's leading type rank
    // of 0 to 3, so empty cells sort last in that row. Keys of different kinds already differ at
    // position 0, so later fields are only compared between headers of the same kind.
    if (header == null) return listOf(9_999_999)

    val type = when (header.level) {
      is VisitKey -> 0
      is DatasetKey -> 1
      is MeasurementKey -> 2
      is DimensionKey -> 3
    }

    val keys = when (val k = header.level) {
      is VisitKey -> listOf(
        type,
        k.order,
        header.id,
        header.name,
      )

      is DatasetKey -> listOf(
        type,
        k.order,
        k.hierarchyLevel,
        k.additionalDimensions,
        header.id,
        header.name,
      )

      is MeasurementKey -> listOf(
        type,
        k.datasetOrder,
        k.datasetHierarchyLevel,
        k.datasetAdditionalDimensions,
        k.order,
        header.id,
        header.name,
      )

      is DimensionKey -> listOf(
        type,
        k.dimensionMetaId,
        header.name,
        header.id,
      )
    }

    return keys
  }

  private fun compareRowsByColumns(
    rowOrder: List<Int>,
    columns: List<List<GridHeader?>>,
    columnA: Int,
    columnB: Int,
  ): Int {
    for (row in rowOrder) {
      val keyA = sortKeyOf(cellAt(columns, columnA, row))
      val keyB = sortKeyOf(cellAt(columns, columnB, row))
      val c = compareRowKeys(keyA, keyB)
      if (c != 0) return c
    }
    // Columns that are equal in every listed row keep their original relative order.
    return columnA.compareTo(columnB)
  }
}

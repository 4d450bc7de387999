/*
 * Builds a grid column key, appending one matched measurement dimension per non-plot option group.
 */
package com.elberix.evrivel.quicktrialscore.grid

class DefaultGridIndexGenerator : GridIndexGenerator {

    override fun getColumnKey(
        visitId: String,
        datasetId: String,
        repetition: Int,
        brameTorId: String,
        hasNonPlotDimensions: Boolean,
        nonPlotDimensionOptionsForDataset: List<List<String>>,
        measurementDimensions: List<String>
    ): String {
        // Repetition becomes zero-based: visit "v", dataset "d", repetition 1, id "x" give
        // "v-d-0-mm_x".
        val key = "$visitId" + "-" + "$datasetId" + "-" + "${repetition - 1}" + "-" + "mm_$brameTorId"
        // An option group with no matching measurement dimension adds an empty segment, leaving a
        // trailing or doubled dash.
        return if (hasNonPlotDimensions) key + "-${nonPlotDimensionOptionsForDataset.joinToString("-") { idOrEmpty(measurementDimensions, it) }}" else key
    }

    // First measurement dimension that is one of the possible non-plot dimensions, or "" if none matches
    private fun idOrEmpty(measurementDimensions: List<String>, possibleNonPlotDimensions: List<String>) =
        measurementDimensions.getOrNull(measurementDimensions.indexOfFirst { possibleNonPlotDimensions.contains(it) }) ?: ""
}

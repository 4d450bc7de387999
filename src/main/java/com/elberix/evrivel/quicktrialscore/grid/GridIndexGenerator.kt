/*
 * Contract for turning visit, dataset, repetition and dimension choices into a string column key
 * for the grid.
 */
package com.elberix.evrivel.quicktrialscore.grid

interface GridIndexGenerator {
    fun getColumnKey(
        visitId: String,
        datasetId: String,
        repetition: Int,
        brameTorId: String,
        hasNonPlotDimensions: Boolean,
        nonPlotDimensionOptionsForDataset: List<List<String>>,
        measurementDimensions: List<String>
    ): String
}

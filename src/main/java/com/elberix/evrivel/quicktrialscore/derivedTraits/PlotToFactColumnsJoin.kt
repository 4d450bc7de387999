package com.elberix.evrivel.quicktrialscore.derivedTraits

// Builds a join condition between a plot table dimension column and the matching CTE dimension column.
internal class PlotToFactColumnsJoin(
    private val plotTableName: String,
    private val parser: DefaultDerivedTraitFormulaParser,
    private val plotDimensionMetas: Map<String, Int>,
    private val datasetDimensionMetas: Map<String, Int>
) : (String) -> CharSequence {
    /**
     * Both maps are keyed by the same name, and the right side always uses the CTE alias. A
     * missing key prints as "null".
     */
    override fun invoke(it: String) =
        "$plotTableName.${parser.dimensionColumnsPattern}${plotDimensionMetas[it]} = " +
                "CTE.${parser.dimensionColumnsPattern}${datasetDimensionMetas[it]}"
}

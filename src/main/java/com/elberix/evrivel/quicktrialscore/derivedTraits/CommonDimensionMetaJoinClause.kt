/*
 * Produces an SQL equality condition that joins a dimension column of the left alias to one of the
 * right alias, each named by the parser's dimension column prefix plus an index.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel

// Builds an equality join condition between the matching dimension columns of two aliased tables.
internal class CommonDimensionMetaJoinClause(
    private val leftHandSideAlias: String,
    private val parser: DefaultDerivedTraitFormulaParser,
    private val rightHandSideAlias: String
) : (Pair<Pair<DatasetDimensionMetaModel, Int>, Pair<DatasetDimensionMetaModel, Int>>) -> CharSequence {
    /**
     * Only the two Int indexes are read and the meta models are ignored, so aliases a and b with
     * indexes 2 and 5 give "a.<prefix>2 = b.<prefix>5".
     */
    override fun invoke(it: Pair<Pair<DatasetDimensionMetaModel, Int>, Pair<DatasetDimensionMetaModel, Int>>) =
        "$leftHandSideAlias.${parser.dimensionColumnsPattern}${it.first.second} = " +
                "$rightHandSideAlias.${parser.dimensionColumnsPattern}${it.second.second}"
}

/*
 * Passes requests to DerivedTraitManager and turns its Result values into Outcome values. For
 * calculation queries, it also swaps the placeholder markers for the site and visit id strings the
 * caller supplies.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.utils.Outcome
import com.elberix.evrivel.quicktrialscore.utils.toOutcome

class DerivedTraitViewModel(
    private val manager: DerivedTraitManager,
    private val placeholderProvider: DerivedTraitQueryPlaceholderProvider
) {

    suspend fun prepareData(brameTorIds: Collection<String>): Outcome<Unit> {
        val preparationResult = manager.prepareDataForDerivedTraits(brameTorIds)

        return preparationResult.toOutcome { Unit }
    }

    suspend fun getCalculationQueries(
        brameTorIds: Collection<String>,
        siteIds: String,
        visitIds: String,
    ): Outcome<Map<String, String>> {
        val result = manager.getCalculateQueryForDerivedTraits(brameTorIds)

        if (result.isSuccess) {
            // A success holding null becomes an empty map. Each replace swaps every occurrence
            // verbatim, so a query holding the site marker, given siteIds "1,2", ends up with
            // "1,2" in its place.
            val queries = (result.getOrNull() ?: emptyMap())
                .mapValues { (_, calculationQuery) ->
                    calculationQuery
                        .replace(
                            placeholderProvider.siteIdPlaceholder,
                            siteIds
                        )
                        .replace(
                            placeholderProvider.visitIdPlaceholder,
                            visitIds
                        )
                }

            return Outcome.Success(queries)
        }

        // Only failed results reach this line, and toOutcome converts them.
        return result.toOutcome { emptyMap() }
    }
}

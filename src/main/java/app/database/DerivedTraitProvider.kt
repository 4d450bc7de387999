/*
 * Merges the generator's three per-trait results into one DerivedTraitParsedQueries per trait.
 * Table-creation results supply the create queries and the table names used for drop and delete
 * statements. Summary and details are added as they are.
 */
package app.database

import app.data2.StudyLookup
import app.models.DerivedTraitParsedQueries
import app.models.BrameTorModel

class DerivedTraitProvider(private val derivedTraitQueryGenerator: TrialResultMapper) :
    ObservationProvider {

    override fun toMap(dataProvider: StudyLookup): Map<BrameTorModel, DerivedTraitParsedQueries> {

        val queries = derivedTraitQueryGenerator.toMap(dataProvider)
        val summary = derivedTraitQueryGenerator.toSummary(dataProvider)
        val details = derivedTraitQueryGenerator.toDetails(dataProvider)


        // Only traits in details get an entry, so those whose formula failed to resolve are left
        // out. The details lookup always finds its key.
        return details.keys.associateWith {
            // A trait with no creation results gets empty query, drop and delete lists.
            val tableCreationResults = queries[it]
            DerivedTraitParsedQueries(
                tableCreationResults?.map { it.query } ?: emptyList(),
                derivedTraitQueryGenerator.toDtos(tableCreationResults?.map { it.tableName } ?: emptyList()),
                summary[it] ?: emptyList(),
                derivedTraitQueryGenerator.fromDtos(tableCreationResults?.map { it.tableName } ?: emptyList()),
                details[it]!!
            )
        }
    }
}

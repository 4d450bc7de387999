/*
 * Builds one SQL recipe per measurement meta that has a calculation query. Each recipe holds the
 * statements to create the reference tables for a derived trait, drop them, fill them, empty them,
 * and then run the calculation. The raw input lists are wrapped in a DefaultTrialDataProvider. The
 * generator turns that provider into three maps keyed by meta, and this code joins those maps on
 * the meta key. A meta with no creation or insertion entry still gets a recipe, with empty lists
 * for those parts.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.dataProvider.DefaultTrialDataProvider
import com.elberix.evrivel.quicktrialscore.models.AttributeMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetDimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.DatasetModel
import com.elberix.evrivel.quicktrialscore.models.DerivedTraitCalculationRecipe
import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitObservationModel

class DefaultDerivedTraitParser(
    private val derivedTraitQueryGenerator: DerivedTraitQueryGenerator
) : DerivedTraitParser {
    override fun parse(
        measurementMetas: List<BrameTorModel>,
        observations: List<ScheduledVisitObservationModel>,
        datasets: List<DatasetModel>,
        scheduledVisits: List<ScheduledVisitModel>,
        dimensionMetas: List<DimensionMetaModel>,
        attributeMetas: List<AttributeMetaModel>,
        datasetDimensionMetas: List<DatasetDimensionMetaModel>
    ): Map<BrameTorModel, DerivedTraitCalculationRecipe> {

        val trialDataProvider = DefaultTrialDataProvider(
            datasets,
            dimensionMetas,
            measurementMetas,
            attributeMetas,
            scheduledVisits,
            datasetDimensionMetas,
            observations
        )
        // All three maps come from the same provider, so their keys are drawn from the same set of
        // metas.
        val tableCreationQueries = derivedTraitQueryGenerator.getTableCreationQueries(trialDataProvider)
        val dataInsertQueries = derivedTraitQueryGenerator.getDataInsertionQueries(trialDataProvider)
        val calculationQueries = derivedTraitQueryGenerator.getCalculationQueries(trialDataProvider)
        val recipes: MutableMap<BrameTorModel, DerivedTraitCalculationRecipe> = mutableMapOf()
        // Only keys of the calculation map get a recipe. A meta whose calculation query threw
        // inside the generator is absent from that map, so it gets no recipe even if it has
        // tables.
        calculationQueries.keys.forEach { brameTor ->
            val creationQueriesWithTableNames = tableCreationQueries[brameTor]
            val creationQueries = creationQueriesWithTableNames?.map { it.query } ?: emptyList()
            // Table names are read from the same creation results as the queries. The drop and
            // delete statements built from them therefore target exactly the created tables, in
            // the same order.
            val tableNames = creationQueriesWithTableNames?.map { it.tableName } ?: emptyList()
            val clearingQueries = derivedTraitQueryGenerator.getTableRemovalQueries(tableNames)
            val dataInsertionQueries = dataInsertQueries[brameTor] ?: emptyList()
            val dataRemovalQueries = derivedTraitQueryGenerator.getDataRemovalQueries(tableNames)
            // The non-null assertion holds because brameTor is taken from this map's own keys.
            val calculationQuery = calculationQueries[brameTor]!!
            recipes[brameTor] = DerivedTraitCalculationRecipe(
                creationQueries,
                clearingQueries,
                dataInsertionQueries,
                dataRemovalQueries,
                calculationQuery
            )
        }
        return recipes
    }
}

/*
 * Bundles query strings to create and drop tables, aggregate and remove data, and calculate the
 * trait.
 */
package com.elberix.evrivel.quicktrialscore.models

data class DerivedTraitCalculationRecipe(
    val tableCreationQueries: List<String>,
    val tableRemovalQueries: List<String>,
    val dataAggregationQueries: List<String>,
    val dataRemovalQueries: List<String>,
    val calculationQuery: String,
)

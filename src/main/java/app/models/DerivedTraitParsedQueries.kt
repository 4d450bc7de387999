/*
 * Bundles query strings for a derived trait: table and data setup, removal, and keyed
 * calculations.
 */
package app.models

data class DerivedTraitParsedQueries(
  val tableCreationQueries: List<String>,
  val tableRemovalQueries: List<String>,
  val dataAggregationQueries: List<String>,
  val dataRemovalQueries: List<String>,
  val calculationQuery: Map<String, String>
)

/*
 * Describes how observation reference tables are named: a table name built from a meta id, plus
 * their column names, a dimension column prefix and a maximum dimension.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

interface ObservationReferenceTableInformationProvider {

    fun getObservationReferenceTableName(brameTorId: String): String
    val valueColumnName: String
    val referenceDimensionIdColumnName: String
    val visitIdColumnName: String
    val joinColumnName: String
    val factIdColumnName: String
    val datasetIdColumnName: String
    val dimensionColumnsPattern: String
    val maxSupportedDimension: Int
}

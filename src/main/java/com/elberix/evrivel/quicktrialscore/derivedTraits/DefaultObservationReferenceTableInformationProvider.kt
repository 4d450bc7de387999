/*
 * Fixed naming scheme for observation reference tables: one table name per id, plus constant
 * column names, a column prefix and a dimension limit that never change between calls.
 */
package com.elberix.evrivel.quicktrialscore.derivedTraits

class DefaultObservationReferenceTableInformationProvider : ObservationReferenceTableInformationProvider {

    /**
     * The id is inserted unchanged, so "42" yields "observation_reference_42".
     */
    override fun getObservationReferenceTableName(brameTorId: String) =
        "observation_reference_$brameTorId"

    override val valueColumnName: String = "value"

    override val joinColumnName: String = "dummy"

    override val referenceDimensionIdColumnName: String = "reference_dim_id"

    override val visitIdColumnName: String = "visit_id"

    override val factIdColumnName: String = "fact_id"

    override val datasetIdColumnName: String = "dataset_id"

    override val dimensionColumnsPattern: String = "dim_"

    override val maxSupportedDimension: Int = 63

}

package com.elberix.evrivel.quicktrialscore.derivedTraits

import com.elberix.evrivel.quicktrialscore.models.BrameTorModel
import com.elberix.evrivel.quicktrialscore.models.TableCreationResult

interface ObservationReferenceHandler {

    /**
     * Get the single table creation query for the given meta id
     * @param brameTorId ID of the measurement meta for the observation reference table
     */
    fun getAggregatedTableCreationQuery(brameTorId: String): TableCreationResult
    /**
     * Builds the insert that fills the aggregated table for the referenced meta, the table created
     * by getAggregatedTableCreationQuery.
     */
    fun getInsertAggregatedDataQuery(referencedBrameTor: BrameTorModel): String
}

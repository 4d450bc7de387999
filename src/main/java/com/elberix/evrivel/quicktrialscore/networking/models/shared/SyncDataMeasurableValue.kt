package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import kotlinx.datetime.Instant

/**
 * Fields shared by SyncDataFactAPIModel and SyncDataExtraAPIModel. Only historyId,
 * referenceDimensionId and visitId may be null.
 */
interface SyncDataMeasurableValue {

    val id: String

    val historyId: String?

    val referenceDimensionId: String?

    val timestamp: Instant

    val datasetId: String

    val visitId: String?

    val dimensions: List<FactDimensionEntryAPIModel>

    val createdTimestamp: Instant

    val isDeleted: Boolean
}

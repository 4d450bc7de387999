/*
 * Declares the fields shared by trial measurable values; SyncTrialMeasurableValueSerializer writes
 * them as one flat JSON object, with datasetId as an Int.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.shared

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import kotlinx.datetime.Instant

interface SyncTrialMeasurableValue {
    val id: String
    val datasetId: Int
    val visitId: String?
    val referenceDimensionId: String?
    val timestamp: Instant
    val createdTimestamp: Instant
    val historyId: String?
    val isDeleted: Boolean
    val dimensions: List<FactDimensionEntryAPIModel>
}

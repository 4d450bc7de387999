/*
 * Holds one fact-log entry for a trial sync request. It carries the fact fields required by
 * SyncTrialFactAPIModel, plus an optional location, the names of updated attributes, the user's
 * email, a source id and a version number.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialFactAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Naming the serializer here sends every JSON encode or decode of this type, including inside
 * lists, through the hand-written key mapping rather than a generated one.
 */
@Serializable(with = SyncTrialRequestFactLogAPIModelSerializer::class)
data class SyncTrialRequestFactLogAPIModel(
    override val id: String,
    override val datasetId: Int,
    override val visitId: String?,
    override val referenceDimensionId: String?,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    override val historyId: String?,
    override val isDeleted: Boolean,
    override val treatmentId: Int?,
    val location: LocationAPIModel?,
    override val dimensions: List<FactDimensionEntryAPIModel>,
    override val measurements: List<FactMeasurementEntryAPIModel>,
    val updatedAttributes: List<String>,
    val userEmail: String,
    val sourceId: String,
    val version: Int
): SyncTrialFactAPIModel

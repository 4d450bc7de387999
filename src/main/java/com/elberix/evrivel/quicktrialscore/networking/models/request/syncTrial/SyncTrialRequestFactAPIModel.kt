/*
 * Models one fact sent in a trial sync request. It carries the shared fact fields required by
 * SyncTrialFactAPIModel, plus a location, a user email and a list of updated attribute names that
 * exist only on the request side. Serialization goes through a hand-written JSON serializer rather
 * than generated code.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.SyncTrialFactAPIModel
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The custom serializer writes the request-only fields under the location, user_email and
 * updated_attrs keys.
 */
@Serializable(with = SyncTrialRequestFactAPIModelSerializer::class)
public data class SyncTrialRequestFactAPIModel public constructor(
    override val id: String,
    override val isDeleted: Boolean,
    override val datasetId: Int,
    override val timestamp: Instant,
    override val createdTimestamp: Instant,
    public val location: LocationAPIModel?,
    public val userEmail: String?,
    override val visitId: String?,
    override val historyId: String?,
    override val treatmentId: Int?,
    public val updatedAttributes: List<String>,
    override val referenceDimensionId: String?,
    override val measurements: List<FactMeasurementEntryAPIModel>,
    override val dimensions: List<FactDimensionEntryAPIModel>,
) : SyncTrialFactAPIModel

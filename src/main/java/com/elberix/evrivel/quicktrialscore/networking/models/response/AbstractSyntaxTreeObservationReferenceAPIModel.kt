package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only brameTorCode must be non-null; dataset and visit codes may decode as null.
 */
@Serializable
data class AbstractSyntaxTreeObservationReferenceAPIModel(
	@SerialName("measurement_meta_code")
	val brameTorCode: String,
	@SerialName("dataset_code")
	val datasetCode: String?,
	@SerialName("scheduled_visit_code")
	val scheduledVisitCode: String?
)

/*
 * Holds a decoded observation reference, with a non-null code from measurement_meta_code and
 * nullable dataset and scheduled visit codes.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbstractSyntaxTreeObservationReferenceAPIModel(
    @SerialName("measurement_meta_code")
    val brameTorCode: String,
    @SerialName("dataset_code")
    val datasetCode: String?,
    @SerialName("scheduled_visit_code")
    val scheduledVisitCode: String?,
)

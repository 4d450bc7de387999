/*
 * Pairs a trial with a customer by their string ids, decoded from snake_case JSON keys.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.evrivel.quicktrialscore.networking.models.response.TrialCustomerAPIModel")
data class TrialCustomerAPIModel(
    @SerialName("trial_id") val trialId: String,
    @SerialName("customer_id") val customerId: String
)

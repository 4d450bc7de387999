/*
 * Immutable value for one trial site; the customer and partner fields may be null.
 */
package trial.model

data class TrialSiteDataModel(
    val id: String,
    val name: String,
    val trialId: String,
    val customerId: String?,
    val customer: String?,
    val partnerId: String?,
    val partner: String?
)

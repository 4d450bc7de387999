package app.models

/**
 * A customer of a trial, one row of the shared store's TrialCustomer table.
 */
data class TrialCustomerModel(
    val trialId: Int,
    val customerId: Int,
)

/*
 * Pairs a trial id with a customer id, read from snake_case JSON keys by kotlinx.serialization.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either key is missing.
 */
@Serializable
data class TrialCustomerAPIModel(
    @SerialName("trial_id")
    val trialId: String,
    @SerialName("customer_id")
    val customerId: String

)

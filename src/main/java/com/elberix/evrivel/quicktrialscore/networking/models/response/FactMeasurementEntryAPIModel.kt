/*
 * Response model pairing an order number with an optional measurement value.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class FactMeasurementEntryAPIModel(
    val order: Int,
    val value: FactMeasurementValueAPIModel?
)

/*
 * Holds dimension, measurement and dataset ids with an integer order, compared by value.
 */
package com.elberix.evrivel.quicktrialscore.utils

data class DisabledPlotsQueryResult(
    val dimensionId: String,
    val measurementId: String,
    val datasetId: String,
    val order: Int
)

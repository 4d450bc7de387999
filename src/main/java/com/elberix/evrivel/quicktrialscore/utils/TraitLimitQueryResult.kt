package com.elberix.evrivel.quicktrialscore.utils

/**
 * Holds one order value for each pair of brameTorId and dimensionId.
 */
data class TraitLimitQueryResult(
    val brameTorId: String,
    val dimensionId: String,
    val order: Int,
)

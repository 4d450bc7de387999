/*
 * One count row per trial, optional visit, and dataset.
 */
package com.elberix.evrivel.quicktrialscore.utils

data class ObservationCountQueryResult(
    val trialId: String,
    val scheduledVisitId: String?,
    val datasetId: String,
    val count: Int
)

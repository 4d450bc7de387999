package com.elberix.evrivel.quicktrialscore.models

/**
 * A scheduled visit of a trial.
 */
data class ScheduledVisitModel(
    val id: String,
    val trialId: String,
    val name: String,
    val code: String,
    val order: Int,
    val daysAfterPlanting: Int?
)

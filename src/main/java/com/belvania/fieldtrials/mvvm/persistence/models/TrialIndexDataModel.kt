/*
 * Row model for a trial index entry; syncEnabled is its only mutable field and defaults to false.
 */
package com.belvania.fieldtrials.mvvm.persistence.models

import java.util.Date

data class TrialIndexDataModel(
    val id: String,
    val name: String,
    val cropName: String,
    val trialTypeName: String?,
    val description: String?,
    val scheduledPlantingDate: Date?,
    val version: String,
    var syncEnabled: Boolean = false,
)

/*
 * Extension functions that turn database ScheduledVisit and Trial entities into the core library's
 * model objects.
 */
package com.belvania.fieldtrials.trial.data

import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import com.elberix.evrivel.quicktrialscore.models.TrialModel
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.utils.DateUtils

/**
 * A null code becomes an empty string, and the trial id is read through the visit's trial
 * reference.
 */
fun ScheduledVisit.toScheduledVisitModel() = ScheduledVisitModel(
    id,
    trial.id,
    name,
    code ?: "",
    order,
    daysAfterPlanting
)

/**
 * The planting date is first formatted as a string with DateUtils.DATE_DATE_FORMAT.
 */
fun Trial.toTrialModel() = TrialModel.fromStringDate(
    id,
    name,
    DateUtils.DATE_DATE_FORMAT.format(scheduledPlantingDate)
)

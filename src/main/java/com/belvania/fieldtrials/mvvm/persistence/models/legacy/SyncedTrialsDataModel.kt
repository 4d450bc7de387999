/*
 * Holds one snapshot of synced trial data: trials, scheduled visits and their dates, sites grouped
 * under string keys, and the taken and total measurement counters. Every property has a default,
 * so a no-argument call builds an empty model.
 */
package com.belvania.fieldtrials.mvvm.persistence.models.legacy

import com.google.common.collect.MultimapBuilder
import com.google.common.collect.SetMultimap
import com.elberix.evrivel.quicktrialscore.counter.TotalMeasurementsCounter
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.siteselection.SiteRepresentation
import com.belvania.fieldtrials.triallist.TakenCounter
import com.belvania.fieldtrials.trials.ScheduledVisitDate

data class SyncedTrialsDataModel(
    val trials: List<Trial> = emptyList(),
    val scheduledVisits: List<ScheduledVisit> = emptyList(),
    val scheduledVisitDates: ScheduledVisitDate? = null,
    val sites: SetMultimap<String, SiteRepresentation> = MultimapBuilder.hashKeys().hashSetValues().build(),
    val takenMeasurementCounter: TakenCounter? = null,
    val totalMeasurementCounter: TotalMeasurementsCounter? = null,
)

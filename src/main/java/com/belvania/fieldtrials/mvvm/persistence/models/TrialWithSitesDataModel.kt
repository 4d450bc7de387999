/*
 * Pairs an embedded trial with every site whose trialId equals the trial's id, as Room loads them.
 */
package com.belvania.fieldtrials.mvvm.persistence.models

import androidx.room.Embedded
import androidx.room.Relation

data class TrialWithSitesDataModel (
    @Embedded val trial: TrialIndexDataModel,
    @Relation(
        parentColumn = "id",
        entityColumn = "trialId"
    )
    val sites: List<TrialSiteDataModel>
)

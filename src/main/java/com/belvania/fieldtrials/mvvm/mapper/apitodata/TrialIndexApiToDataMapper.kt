/*
 * Turns one trial index record from the server into a persistence model that holds the trial
 * together with its sites.
 */
package com.belvania.fieldtrials.mvvm.mapper.apitodata

import com.elberix.evrivel.quicktrialscore.networking.models.response.TrialIndexData
import com.belvania.fieldtrials.mvvm.persistence.models.TrialIndexDataModel
import com.belvania.fieldtrials.mvvm.persistence.models.TrialSiteDataModel
import com.belvania.fieldtrials.mvvm.persistence.models.TrialWithSitesDataModel

object TrialIndexApiToDataMapper {
    fun map(trialIndexData: TrialIndexData): TrialWithSitesDataModel {
        val trialModel = TrialIndexDataModel(
                trialIndexData.id.toString(),
                trialIndexData.name,
                trialIndexData.cropName,
                trialIndexData.type,
                trialIndexData.description,
                trialIndexData.scheduledPlantingDate?.toDate(),
                trialIndexData.version
        )

        // Each site stores the trial id as a string, the same value used for the trial itself,
        // which links the rows; an empty site list gives an empty list.
        val sitesModel = trialIndexData.sites.map {
            TrialSiteDataModel(it.name, trialIndexData.id.toString(), it.customer, it.partner)
        }
        return TrialWithSitesDataModel(trialModel, sitesModel)
    }


}

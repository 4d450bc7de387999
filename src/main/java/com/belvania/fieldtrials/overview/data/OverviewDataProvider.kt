/*
 * Builds an OverviewData for a trial id and an optional site and visit. It passes every
 * collaborator and id straight into the OverviewData constructor and does nothing else. The
 * provider adds no logic of its own. Hiding it behind OverviewDataProviderInterface lets callers
 * swap in another source of OverviewData.
 */
package com.belvania.fieldtrials.overview.data

import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitViewModel
import com.elberix.evrivel.quicktrialscore.grid.GridIndexGenerator
import com.elberix.evrivel.quicktrialscore.traitLimit.TraitLimitHandler
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface
import java.sql.SQLException

class OverviewDataProvider: OverviewDataProviderInterface {

    @Throws(SQLException::class)
    override fun getOverviewData(
        trialDetailProvider: TrialDetailProviderInterface,
        overviewVisitDataProvider: OverviewVisitDataProviderInterface,
        analytics: EvriVelAnalyticsInterface,
        resourceProvider: ResourceProviderInterface,
        traitActionHandler: TraitActionHandlerInterface,
        factSaver: FactSaverInterface,
        gridIndexGenerator: GridIndexGenerator,
        traitLimitHandler: TraitLimitHandler,
        derivedTraitViewModel: DerivedTraitViewModel,
        persistentFilters: PersistentFilters,
        trialId: String,
        siteId: String?,
        visitId: String?,
    ): OverviewData {
        // Arguments are positional and must match the OverviewData constructor's order. Swapping
        // siteId and visitId would still compile, because both are String?.
        return OverviewData(
            trialDetailProvider,
            overviewVisitDataProvider,
            analytics,
            resourceProvider,
            traitActionHandler,
            factSaver,
            gridIndexGenerator,
            traitLimitHandler,
            derivedTraitViewModel,
            persistentFilters,
            trialId,
            siteId,
            visitId
        )
    }

}

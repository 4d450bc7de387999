/*
 * Abstraction over how OverviewData is obtained for one trial, with an optional site and visit.
 * The signature makes the caller supply every collaborator on each call, so an implementation
 * needs no injected dependencies to build the result.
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

interface OverviewDataProviderInterface {
    /**
     * Implementations may throw SQLException, and the annotation turns it into a checked exception
     * for Java callers.
     */
    @Throws(SQLException::class)
    fun getOverviewData(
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
        visitId: String?
    ): OverviewData
}

/*
 * Assembles SyncRepository from eleven collaborators pulled out of the Koin scope and exposes it
 * as SyncRepositoryInterface, the type RepositoryModuleDefinition registers as a single. Each get
 * resolves by type alone with no qualifier, so one matching definition per type must be visible.
 * If one is missing, Koin fails at the moment this repository is created, and none of the other
 * collaborators' results are kept.
 */
package com.belvania.fieldtrials.mvvm.di

import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitManager
import com.elberix.evrivel.quicktrialscore.networking.utils.BaseRequestProvider
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface
import com.belvania.fieldtrials.mvvm.network.AppServerInterface
import com.belvania.fieldtrials.mvvm.persistence.daos.TrialIndexDao
import com.belvania.fieldtrials.mvvm.repository.SyncRepository
import com.belvania.fieldtrials.mvvm.repository.SyncRepositoryInterface
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import com.belvania.fieldtrials.sync.DatabaseUploadChecker
import io.reactivex.rxjava3.core.Scheduler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object SyncRepositoryFactory :
    Function2<Scope, ParametersHolder, SyncRepositoryInterface> {
    /**
     * The arguments are positional, so their order must match the SyncRepository constructor. The
     * TrialListRepositoryInterface here is the single from RepositoryModuleDefinition, shared with
     * the list use cases.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncRepositoryInterface =
        SyncRepository(
            scope.get<AppServerInterface>(),
            scope.get<TrialIndexDao>(),
            scope.get<ResourceProviderInterface>(),
            scope.get<BaseRequestProvider>(),
            scope.get<Scheduler>(),
            scope.get<TrialListRepositoryInterface>(),
            scope.get<DatabaseUploader>(),
            scope.get<DerivedTraitManager>(),
            scope.get<CountryViewModel>(),
            scope.get<DatabaseUploadChecker>(),
            scope.get<EvriVelAnalyticsInterface>()
        )
}

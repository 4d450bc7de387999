/*
 * Registers four repository singletons in a Koin module, matching Koin's Module-receiver
 * declaration shape. Each single keeps one instance that every lookup of that type shares.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.repository.MainRepository
import com.belvania.fieldtrials.mvvm.repository.SendFeedbackRepository
import com.belvania.fieldtrials.mvvm.repository.SyncRepositoryInterface
import com.belvania.fieldtrials.mvvm.repository.TrialListRepositoryInterface
import org.koin.core.module.Module

@Suppress("ClassName")
internal object RepositoryModuleDefinition : Function1<Module, Unit> {
    override fun invoke(ctx: Module) {
        ctx.single<TrialListRepositoryInterface>(definition = TrialListRepositoryFactory)
        ctx.single<MainRepository>(definition = MainRepositoryFactory)
        // Singles are built when first requested, so the order of these lines does not matter.
        // This one reuses the TrialListRepositoryInterface single above and in turn feeds
        // SendFeedbackRepository.
        ctx.single<SyncRepositoryInterface>(definition = SyncRepositoryFactory)
        ctx.single<SendFeedbackRepository>(definition = SendFeedbackRepositoryFactory)
    }
}

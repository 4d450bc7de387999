package app.di

import app.facts.PlotRepository2
import app.inappmessaging.storage.AnalyticsDao
import app.plot.db.PlotRepository
import app.plot.db.SqlFactRepository
import app.repository2.ItemRepository
import app.trial3.AppDatabase2
import org.koin.dsl.module

/**
 * The shared store's plot table behind AnalyticsDao: fixed queries through PlotQueries, filtered
 * and paged ones through PlotRepository's SQL over the same driver; the fact table's multi-row
 * queries behind ItemRepository. Part of
 * AppModules.getAppModule().
 */
internal val storesAModule = module {
    single<AnalyticsDao> { PlotRepository2(get<AppDatabase2>().plotQueries, PlotRepository(get(), get())) }
    // The fact table's multi-row queries, which the fact store (StorageDao, AnalysisRepository) hands on to.
    single<ItemRepository> { SqlFactRepository(get()) }
}

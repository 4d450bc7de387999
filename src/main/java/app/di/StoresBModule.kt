package app.di

import app.core.Defaults
import app.facts.FactDimensionRepository
import app.facts.FactRepository2
import app.facts.FactorStore
import app.facts.StudyRepository
import app.facts.TrialDataRepository
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.QueueDao
import app.inappmessaging.storage.RateLimitDao
import app.inappmessaging.storage.SetDao
import app.inappmessaging.storage.SyncDao
import app.plot.db.DaysOffsetRepository
import app.repository2.SummaryRepository
import app.trial3.AppDatabase2
import org.koin.dsl.module

/**
 * The shared store's datasets, extras, treatments, dimensions and fact logs, each behind the store
 * interface its callers name, and the visit date summaries read straight from the driver.
 */
internal val storesBModule = module {
    single<SetDao> { TrialDataRepository(get<AppDatabase2>().datasetQueries) }
    single<QueueDao> { FactDimensionRepository(get<AppDatabase2>().extraQueries, get<AppDatabase2>().extraDimensionQueries) }
    single<RateLimitDao> { FactorStore(get<AppDatabase2>().treatmentQueries, get<AppDatabase2>().treatmentFactorQueries) }
    single<SyncDao> { StudyRepository(get<AppDatabase2>().dimensionQueries, get<AppDatabase2>().dimensionAttributeQueries) }
    single<ProgressDao> { FactRepository2(get<AppDatabase2>().factLogQueries, get<AppDatabase2>().factLogMeasurementQueries) }
    single<SummaryRepository> { DaysOffsetRepository(Defaults.INSTANCE, get()) }
}

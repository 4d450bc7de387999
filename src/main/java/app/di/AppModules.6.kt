package app.di

import A9.FactorStore
import A9.FeatureStore
import A9.MetadataStore
import A9.TraitStore
import A9.TreatmentStore

import B9.FactorRepository
import B9.FeatureRepository
import B9.MetadataRepository
import B9.TraitRepository
import B9.TreatmentRepository

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers

import E9.DefaultValueResolver
import E9.PlaceholderIds
import E9.ValueResolver

import I9.DefaultMeasurementRepository
import I9.MeasurementRepository

import org.koin.core.qualifier.named

import Ka.DetailViewModel
import Ka.EditorViewModel

import Ma.Defaults

import N9.ChangeLogRecorder
import N9.DefaultChangeLogRecorder

import Oa.AppDatabase

import org.koin.dsl.module

import app.download2.CloudSyncApi

import Z9.AndroidDevice
import Z9.Device2
import Z9.IOSDevice

import networking.models.response.MinimumRequiredAndroidAppVersionResponse
import networking.models.response.MinimumRequiredAppVersionResponse
import networking.models.response.MinimumRequiredIOSAppVersionResponse

import kotlinx.serialization.json.Json

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

import dataset.layout.ColumnOrdering
import dataset.layout.RowGrouper

import app.mfa.MfaEnrollmentViewModel
import app.mfa.MfaManagementViewModel
import app.mfa.MfaVerificationViewModel

import net.valdelia.createHttpClientEngine

import app.api.requests.DefaultTotalMeasurementsCounter
import app.api.requests.DefaultVisitPlotSource
import app.api.requests.TotalMeasurementsCounter
import app.api.requests.VisitPlotSource

import app.database3.DriverFactory

val appModule = module {
    single { Defaults }
    single { PlaceholderIds }
    single { get<DriverFactory>().createDriver() }
    // A single reads its parameters only when it is first created; parameters passed on later
    // lookups are ignored.
    single { params -> createHttpClient(get(), params.get(), get()) }
    // Like the HTTP client, this instance keeps whatever parameters were supplied on its first
    // resolution.
    single { params -> CloudSyncApi(Dispatchers.IO, params.get(), get(), params.get()) }


    // Parameter order matters here: the two params.get() calls resolve by type, while params[2]
    // and params[3] are read by position, so callers must pass at least four values in the
    // matching order.
    factory { params ->
        EditorViewModel(
            get(), get(), get(), get(), get(), get(),
            params.get(),
            get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(),
            RowGrouper(), ColumnOrdering(),
            params.get(),
            params[2], params[3],
            Dispatchers.Main
        )
    }

    single<ChangeLogRecorder> { DefaultChangeLogRecorder(get(), get(), get(), get(), get(), 5.seconds) }
    single<MeasurementRepository> { DefaultMeasurementRepository(get(), get(), get(), get()) }

    // Every store takes its DAOs from the one shared AppDatabase single.
    single<FeatureRepository> {
        val database = get<AppDatabase>()
        FeatureStore(database.plotDao, database.rawObservationDao)
    }
    single<ValueResolver> { DefaultValueResolver(get(), get(), get(), get()) }
    single<TraitRepository> { TraitStore(get<AppDatabase>().traitSettingsDao) }
    single<MetadataRepository> {
        val database = get<AppDatabase>()
        MetadataStore(database.measurementDao, database.measurementValueDao)
    }
    single<FactorRepository> { FactorStore(get<AppDatabase>().measurementBoxLinkDao) }
    single<TreatmentRepository> { TreatmentStore(get<AppDatabase>().boxDao) }

    // A factory builds a new source on every lookup, so each caller's parameter is honoured; the
    // dispatcher comes from the binding named "io".
    factory<VisitPlotSource> { params ->
        DefaultVisitPlotSource(get(), get(), get(), get(), get(), get(), get(), params.get(), get(named("io")))
    }
    factory<TotalMeasurementsCounter> { params ->
        DefaultTotalMeasurementsCounter(get(), get(), get(), get(), get(), params.get(), get(named("io")))
    }
    factory { params -> DetailViewModel(params.get(), get(), get(), get(), Dispatchers.Main) }
}

// Polymorphic payloads carry their concrete type in the "jsonModelType" field
private val json = Json {
    classDiscriminator = "jsonModelType"
    serializersModule = SerializersModule {
        // Decoding only works for subclasses registered here; a payload naming any other type in
        // "jsonModelType" fails to deserialize.
        polymorphic(Device2::class) {
            subclass(AndroidDevice::class, AndroidDevice.serializer())
            subclass(IOSDevice::class, IOSDevice.serializer())
        }
        polymorphic(MinimumRequiredAppVersionResponse::class) {
            subclass(MinimumRequiredAndroidAppVersionResponse::class, MinimumRequiredAndroidAppVersionResponse.serializer())
            subclass(MinimumRequiredIOSAppVersionResponse::class, MinimumRequiredIOSAppVersionResponse.serializer())
        }
    }
    g(true)
    i(true)
}

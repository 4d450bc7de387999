/*
 * Assembles the app-wide Koin module that getAppModule() hands out. appModule pulls in the shared
 * core and every feature module, then adds the server API, the SQLDelight driver and database, and
 * one table store per storage interface. Each store is a single built from the generated query
 * objects of the one AppDatabase2, so all of them read and write through the same driver.
 * Definitions are built on first lookup, not when the module loads, so a missing or mistyped
 * binding shows up only when some caller first asks for it. The file also holds the app's shared
 * Json and the settings it is built with.
 */
package app.di

import app.auth.AsyncAction
import app.auth.createHttpClient
import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.adapter.primitive.IntColumnAdapter
import app.cash.sqldelight.db.SqlDriver
import app.convert.AnalysisActionConverter
import app.core.IdGenerator
import app.convert.CommaListConverter
import app.convert.FormatTypeConverter
import app.convert.JsonPayloadConverter
import app.convert.JsonSerializedConverter
import app.convert.KindEnumConverter
import app.convert.ModeEnumConverter
import app.convert.ParsedTextConverter
import app.convert.ParsedValueConverter
import app.convert.StateEnumConverter
import app.database2.createDatabase
import app.database3.DriverFactory
import app.download2.CloudSyncApi
import app.facts.ProfileRepository
import app.facts.TrialStore
import app.inappmessaging.storage.ListenerHolder
import app.inappmessaging.storage.ScheduleDao
import app.media.Settings
import app.trial3.*
import auth.SessionTokenProvider
import com.elberix.evrivel.quicktrialscore.di.commonModule
import com.elberix.evrivel.quicktrialscore.networking.API
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import net.valdelia.createHttpClientEngine
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The app-wide part of the Koin graph that FieldTrialsApplication starts with: the shared core's
 * definitions (commonModule), the server client.
 */
object AppModules {
    // The app's server client (CloudSyncApi's and the file downloads'): its pinned engine and the
    // client on the server-URL setting. It takes the place of the shared core's engine and client
    // (commonModule's HttpClientEngineFactory and HttpClientFactory, which only the core's own API
    // asks for, with its parameters), so it is included after commonModule: Koin keeps the
    // definition loaded last.
    private val clientModule = module {
        // A single, so the engine is built once per Koin start, and every definition that asks for
        // its type with get() receives that same instance.
        single { createHttpClientEngine() }
        // Requests carry the signed-in user's ID token.
        single<AsyncAction<String?>> { SessionTokenProvider(get()) }
        // The client's settings (AppConfig, a factory) are read again for every request.
        single { createHttpClient(get(), get()) { get() } }
    }

    /**
     * Private, so callers reach it only through getAppModule(). Loading it also loads each
     * included module, in the order listed.
     */
    private val appModule = module {
        // The get() calls here and in the included modules find their dependencies across module
        // boundaries. Removing a module from this list does not fail at start, but any lookup that
        // needs one of its types fails when it is first made.
        includes(commonModule, clientModule, screenModule, measurementModule, storesAModule, storesBModule, loadersModule, syncModule, sessionModule, startModule, tenantModule, notifyModule, mainScreenModule, createModule, authModule, userDaoModule, v1SharedModule, v1UploadModule)
        // The tenant is read again for every request, so a tenant switch applies at once.
        single { CloudSyncApi(Dispatchers.IO, get(), get()) { get<Settings>().lastTenantSlug } } bind API::class

        // The SQLDelight store: one driver on "shared-db.db", one AppDatabase2 over it.
        single<SqlDriver> { DriverFactory(androidContext()).createDriver() }
        // Built once, on the first get<AppDatabase2>(). The stores below and the create, loaders
        // and measurement modules all take this same instance.
        single {
            // Each named argument is the adapter set for one table, and its parameters are filled
            // by position, so they must stay in step with that table's adapted columns.
            // IntColumnAdapter turns the Long that SQLite returns for an INTEGER column into an
            // Int and back. The .converter objects cover columns of other kinds, and
            // longIdentityAdapter covers the Long column of the app state table.
            AppDatabase2::class.createDatabase(
                driver = get(),
                appStateAdapter = VersionAdapters(IntColumnAdapter, IntColumnAdapter, longIdentityAdapter),
                appVersionStatusAdapter = AppVersionStatus.AppVersionStatusAdapter(IntColumnAdapter),
                attributeChoiceAdapter = ChoiceAdapter(IntColumnAdapter, IntColumnAdapter),
                attributeChoiceListAdapter = IdAdapterHolder(IntColumnAdapter),
                attributeMetaAdapter = AttributeMetaColumnAdapters(IntColumnAdapter, IntColumnAdapter, KindEnumConverter.converter, IntColumnAdapter, IntColumnAdapter),
                changeReasonLogAdapter = ChangeReasonLog2.ChangeReasonLogAdapter(StateEnumConverter.converter, IntColumnAdapter, IntColumnAdapter),
                countryAdapter = Country.IdAdapter(IntColumnAdapter),
                customerAdapter = Customer2.CustomerIdAdapters(IntColumnAdapter),
                datasetAdapter = Dataset2.DatasetAdapters(IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                datasetDimensionMetaAdapter = DatasetDimensionMeta2.DatasetDimensionMetaAdapter(IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                datasetDimensionMetaLimitAdapter = DatasetDimensionMetaLimit2.DatasetDimensionMetaLimitAdapters(IntColumnAdapter, IntColumnAdapter),
                derivedTraitOperationAdapter = VisitMeasurementAdapters(FormatTypeConverter.converter, IntColumnAdapter, IntColumnAdapter),
                derivedTraitUnitAdapter = DerivedTraitUnit.Adapters(IntColumnAdapter),
                dimensionAdapter = Dimension.Adapter(StateEnumConverter.converter, ParsedTextConverter.converter, IntColumnAdapter),
                dimensionAttributeAdapter = AttributeAdapters(KindEnumConverter.converter, IntColumnAdapter),
                dimensionMetaAdapter = DimensionMeta.Adapter(IntColumnAdapter),
                extraAdapter = BrameTorAdapters(ParsedTextConverter.converter, ParsedTextConverter.converter, ParsedTextConverter.converter, CommaListConverter.converter, StateEnumConverter.converter, IntColumnAdapter, IntColumnAdapter),
                extraDimensionAdapter = TreatmentFactorAdapters(IntColumnAdapter, IntColumnAdapter),
                extraLogAdapter = ExtraLog2.ExtraLogAdapters(ParsedTextConverter.converter, ParsedTextConverter.converter, ParsedTextConverter.converter, CommaListConverter.converter, StateEnumConverter.converter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                factAdapter = FactColumnAdapters(ParsedTextConverter.converter, ParsedTextConverter.converter, ParsedTextConverter.converter, CommaListConverter.converter, StateEnumConverter.converter, IntColumnAdapter),
                factLogAdapter = FactLog2.FactLogAdapter(ParsedTextConverter.converter, ParsedTextConverter.converter, ParsedTextConverter.converter, CommaListConverter.converter, StateEnumConverter.converter, IntColumnAdapter, IntColumnAdapter),
                factLogMeasurementAdapter = MeasurementAdapters2(ModeEnumConverter.converter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                feedbackAdapter = Feedback2.FeedbackAdapters(StateEnumConverter.converter, ParsedTextConverter.converter),
                measurementAnalysisJobAdapter = MeasurementAnalysisJob.MeasurementAnalysisJobAdapter(
                    IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, ModeEnumConverter.converter, IntColumnAdapter, IntColumnAdapter,
                    JsonSerializedConverter.converter, JsonPayloadConverter.converter,
                    AnalysisActionConverter.converter, ParsedTextConverter.converter
                ),
                measurementChoiceAdapter = MeasurementIdAdapters(IntColumnAdapter, IntColumnAdapter),
                brameTorAdapter = BrameTor2.BrameTorAdapters(
                    IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, ModeEnumConverter.converter, ParsedValueConverter.converter, ParsedValueConverter.converter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter
                ),
                brameTorLimitAdapter = BrameTorLimit.BrameTorLimitAdapters(IntColumnAdapter, IntColumnAdapter),
                brameTorPictureAdapter = BrameTorPicture2.Adapters(IntColumnAdapter, IntColumnAdapter),
                measurementTypeAdapter = CropIdAdapterHolder(IntColumnAdapter),
                partnerAdapter = Partner2.PartnerAdapter(IntColumnAdapter),
                plotAdapter = GridAdapters(IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, StateEnumConverter.converter, ParsedTextConverter.converter, IntColumnAdapter, IntColumnAdapter),
                scheduledVisitAdapter = ScheduledVisit.ScheduledVisitAdapter(IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                scheduledVisitObservationAdapter = MeasurementAdapters(IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                siteAdapter = Site.GetSitesAdapters(IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                siteIndexAdapter = TrialAdapters(IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                staffPermissionAdapter = StaffPermission2.StaffPermissionAdapter(IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                tenantAdapter = Tenant2.TenantIdAdapters(IntColumnAdapter, ParsedValueConverter.converter),
                tenantFeatureAdapter = TenantIdAdapterHolder(IntColumnAdapter),
                traitActionAdapter = TraitAction2.TraitActionAdapters(IntColumnAdapter, AnalysisActionConverter.converter, IntColumnAdapter, IntColumnAdapter, IntColumnAdapter),
                treatmentAdapter = ActionQueryAdapters(IntColumnAdapter, IntColumnAdapter),
                treatmentFactorAdapter = FactorIdAdapter(IntColumnAdapter),
                trialAdapter = Trial.TrialAdapter(IntColumnAdapter, IntColumnAdapter, IntColumnAdapter, ParsedValueConverter.converter, IntColumnAdapter, IntColumnAdapter),
                trialCustomerAdapter = IdAdapters(IntColumnAdapter, IntColumnAdapter),
                trialCustomerDimensionAdapter = TrialIdAdapterHolder(IntColumnAdapter),
                trialDocumentAdapter = TrialDocument2.TrialDocumentAdapters(IntColumnAdapter, IntColumnAdapter),
                trialIndexAdapter = PlantingAdapters(IntColumnAdapter, ParsedValueConverter.converter),
                trialLimitAdapter = TrialLimit.TrialLimitAdapter(IntColumnAdapter),
                unitAdapter = MeasurementUnit.MeasurementUnitAdapters(IntColumnAdapter, IntColumnAdapter),
                unitSystemAdapter = UnitSystem.IdAdapter(IntColumnAdapter),
                visitAdapter = Visit.VisitAdapters(ParsedValueConverter.converter, ParsedTextConverter.converter, ParsedTextConverter.converter, StateEnumConverter.converter, IntColumnAdapter),
                visitLogAdapter = VisitLog.VisitLogAdapters(ParsedValueConverter.converter, ParsedTextConverter.converter, ParsedTextConverter.converter, StateEnumConverter.converter, IntColumnAdapter, IntColumnAdapter)
            )
        }
        // Registered under ListenerHolder only, so looking up TrialStore by its own type finds
        // nothing. The stores below follow the same rule with their own interfaces.
        single<ListenerHolder> { TrialStore(get<AppDatabase2>().userQueries) }
        // The shared store's tables, each behind the store interface its callers name.
        single { IdGenerator() }
        // The second argument is looked up by type when this single is first built, so whatever
        // satisfies it must be defined in appModule or one of its included modules.
        single<app.inappmessaging.storage.StoreDao> { app.facts.VisitRepository2(get<AppDatabase2>().visitQueries, get()) }
        single<app.inappmessaging.storage.EventDao> { app.facts.DimensionStore(get<AppDatabase2>().siteQueries) }
        // Takes the query objects of two tables, both from the same AppDatabase2, so its work on
        // trials and trial customer dimensions goes through one driver.
        single<app.inappmessaging.storage.ExperimentDao> { app.facts.TrialRepository3(get<AppDatabase2>().trialQueries, get<AppDatabase2>().trialCustomerDimensionQueries) }
        single<app.inappmessaging.storage.TableDao> { app.facts.RecordRepository3(get<AppDatabase2>().dimensionMetaQueries) }
        single<app.inappmessaging.storage.CounterDao> { app.facts.DatasetRepository(get<AppDatabase2>().datasetDimensionMetaQueries, get<AppDatabase2>().datasetDimensionMetaLimitQueries) }
        single<app.inappmessaging.storage.GroupDao> { app.facts.MeasurementModel(get<AppDatabase2>().brameTorQueries, get<AppDatabase2>().brameTorLimitQueries, get<AppDatabase2>().trialLimitQueries) }
        single<app.inappmessaging.storage.CampaignDao> { app.facts.VisitRepository(get<AppDatabase2>().scheduledVisitObservationQueries) }
        single<app.inappmessaging.storage.ItemReader> { app.facts.TrialRepository(get<AppDatabase2>().measurementChoiceQueries) }
        single<app.inappmessaging.storage.DisplayDao> { app.facts.JobRepository(get<AppDatabase2>().measurementAnalysisJobQueries) }
        single<app.inappmessaging.storage.MapDao> { app.facts.BrameTorStore(get<AppDatabase2>().brameTorPictureQueries) }
        single<app.inappmessaging.storage.NoteMarker> { app.facts.TrialLimitStore(get<AppDatabase2>().measurementTypeQueries) }
        single<app.inappmessaging.storage.WriteMarker> { app.facts.TagLinkRepository(get<AppDatabase2>().cropVarietyQueries) }
        single<app.inappmessaging.storage.RepositoryMarker> { app.facts.RecordRepository2(get<AppDatabase2>().changeReasonLogQueries) }
        single<app.inappmessaging.storage.TriggerDao> { app.facts.UnitRepository(get<AppDatabase2>().unitQueries) }
        single<app.inappmessaging.storage.ContentProvider> { app.facts.FeatureStore(get<AppDatabase2>().tenantQueries, get<AppDatabase2>().tenantFeatureQueries) }
        single<app.inappmessaging.storage.ItemMarker> { app.facts.ValueStore(get<AppDatabase2>().attributeMetaQueries) }
        single<app.inappmessaging.storage.CountHolder> { app.facts.SampleRepository(get<AppDatabase2>().visitLogQueries) }
        single<app.inappmessaging.storage.AckHolder> { app.facts.FactRepository(get<AppDatabase2>().extraLogQueries) }
        // Needs both the choice list table and the choice table. Both come from the one database
        // instance, so the pair stays on one driver.
        single<app.inappmessaging.storage.EventMarker> { app.facts.ListChoiceStore(get<AppDatabase2>().attributeChoiceListQueries, get<AppDatabase2>().attributeChoiceQueries) }
        single<app.inappmessaging.storage.DeliveryDao> { app.facts.PlotRepository(get<AppDatabase2>().feedbackQueries) }
        single<app.inappmessaging.storage.ClientStateDao> { app.facts.ChoiceStore(get<AppDatabase2>().staffPermissionQueries) }
        single<app.inappmessaging.storage.Lookup> { app.facts.ExtraRepository(get<AppDatabase2>().customerQueries) }
        single<app.inappmessaging.storage.ReceiptMarker> { app.facts.PendingChangeRepository(get<AppDatabase2>().unitSystemQueries) }
        single<app.inappmessaging.storage.ReaderMarker> { app.facts.RecordRepository(get<AppDatabase2>().partnerQueries) }
        single<app.inappmessaging.storage.ReadMarker> { app.facts.TagRepository(get<AppDatabase2>().countryQueries) }
        single<app.inappmessaging.storage.SessionMarker> { app.facts.TreatmentStore(get<AppDatabase2>().trialDocumentQueries) }
        // As with the visit repository above, a second dependency is resolved by type alongside
        // this table's queries.
        single<app.inappmessaging.storage.StorageDao> { app.facts.AnalysisRepository(get<AppDatabase2>().factQueries, get()) }
        single<app.inappmessaging.storage.ImpressionDao> { app.facts.TrialRepository2(get<AppDatabase2>().scheduledVisitQueries, get()) }
        // Written as a block so the database is looked up once and both query sets come from that
        // instance. The result matches the inline form the other stores use.
        single<ScheduleDao> {
            val database = get<AppDatabase2>()
            ProfileRepository(database.trialIndexQueries, database.siteIndexQueries)
        }
    }

    @JvmStatic
    fun getAppModule(): Module = appModule
}

/**
 * AppState.minimumRequiredVersion is an INTEGER read as Long, so its adapter passes the value through.
 */
private val longIdentityAdapter = object : ColumnAdapter<Long, Long> {
    // Reading returns the stored value untouched, e.g. 120 read from the column stays 120.
    override fun decode(databaseValue: Long): Long = databaseValue
    // Writing stores the value untouched, so any Long, negative or at the type's limits, survives
    // a round trip.
    override fun encode(value: Long): Long = value
}

/**
 * A single Json instance serves both the HTTP content negotiation and getAppJson(), so the app and
 * the client parse with the same settings.
 */
private val appJson = Json {
    // Inside Json { }, this is the JsonBuilder, so the shared settings are applied here. The
    // builder's values are fixed into the Json once it is built, so appJson cannot be reconfigured
    // afterwards.
    configureJsonBuilder(this)
}

/**
 * Returns the same appJson on every call. It is created once, when this file's top-level
 * properties are initialized.
 */
fun getAppJson(): Json = appJson

/**
 * The settings every app Json shares (written from its callers): server payloads may carry fields
 * the models do not declare.
 */
fun configureJsonBuilder(builder: JsonBuilder) {
    // With this set, decoding {"id":1,"note":"x"} into a model that declares only id gives id = 1
    // and drops note. Under the default setting the unknown key would throw a
    // SerializationException.
    builder.ignoreUnknownKeys = true
}

package app.di

import app.auth.AsyncAction
import app.auth.createHttpClient
import app.cash.sqldelight.ColumnAdapter
import app.cash.sqldelight.adapter.primitive.IntColumnAdapter
import app.cash.sqldelight.db.SqlDriver
import app.convert.AnalysisActionConverter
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
 * The app-wide part of the Koin graph that FieldTrialsApplication starts with: the server client.
 * The definitions of AppModules.N.kt join it as their classes compile.
 */
object AppModules {
    private val appModule = module {
        single { createHttpClientEngine() }
        // Requests carry the signed-in user's ID token.
        single<AsyncAction<String?>> { SessionTokenProvider(get()) }
        single { createHttpClient(get(), get(), get()) }
        // The tenant is read again for every request, so a tenant switch applies at once.
        single { CloudSyncApi(Dispatchers.IO, get(), get()) { get<Settings>().lastTenantSlug } } bind API::class

        // The SQLDelight store: one driver on "shared-db.db", one AppDatabase2 over it.
        single<SqlDriver> { DriverFactory(androidContext()).createDriver() }
        single {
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
        single<ListenerHolder> { TrialStore(get<AppDatabase2>().userQueries) }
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
    override fun decode(databaseValue: Long): Long = databaseValue
    override fun encode(value: Long): Long = value
}

/**
 * A single Json instance serves both the HTTP content negotiation and getAppJson(), so the app and
 * the client parse with the same settings.
 */
private val appJson = Json {
    configureJsonBuilder(this)
}

fun getAppJson(): Json = appJson

/**
 * The settings every app Json shares (written from its callers): server payloads may carry fields
 * the models do not declare.
 */
fun configureJsonBuilder(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
}

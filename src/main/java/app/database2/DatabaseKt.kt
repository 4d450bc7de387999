/*
 * Gives AppDatabase2's class two entry points into the generated AppDatabase2Impl. One returns its
 * schema; the other builds a database instance from a driver and a set of adapters. Callers reach
 * both as extensions on AppDatabase2::class, so they never name the implementation class directly.
 * Nothing is cached or shared: each createDatabase call constructs a new AppDatabase2Impl around
 * whatever driver it is given.
 */
package app.database2

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.trial3.ActionQueryAdapters
import app.trial3.AppVersionStatus
import app.trial3.AttributeAdapters
import app.trial3.AttributeMetaColumnAdapters
import app.trial3.ChangeReasonLog2
import app.trial3.Country
import app.trial3.CropIdAdapterHolder
import app.trial3.Customer2
import app.trial3.Dataset2
import app.trial3.DatasetDimensionMeta2
import app.trial3.DatasetDimensionMetaLimit2
import app.trial3.DerivedTraitUnit
import app.trial3.ExtraLog2
import app.trial3.FactColumnAdapters
import app.trial3.FactLog2
import app.trial3.Feedback2
import app.trial3.FactorIdAdapter
import app.trial3.GridAdapters
import app.trial3.IdAdapterHolder
import app.trial3.IdAdapters
import app.trial3.MeasurementAdapters
import app.trial3.MeasurementAdapters2
import app.trial3.MeasurementAnalysisJob
import app.trial3.MeasurementIdAdapters
import app.trial3.BrameTor2
import app.trial3.BrameTorAdapters
import app.trial3.BrameTorLimit
import app.trial3.BrameTorPicture2
import app.trial3.MeasurementUnit
import app.trial3.Partner2
import app.trial3.PlantingAdapters
import app.trial3.StaffPermission2
import app.trial3.Tenant2
import app.trial3.TenantIdAdapterHolder
import app.trial3.TraitAction2
import app.trial3.TrialAdapters
import app.trial3.TrialDocument2
import app.trial3.TrialIdAdapterHolder
import app.trial3.TrialLimit
import app.trial3.TreatmentFactorAdapters
import app.trial3.VersionAdapters
import app.trial3.VisitMeasurementAdapters
import kotlin.reflect.KClass
import app.trial3.AppDatabase2
import app.trial3.ChoiceAdapter
import app.trial3.Dimension
import app.trial3.DimensionMeta
import app.trial3.ScheduledVisit
import app.trial3.Site
import app.trial3.Trial
import app.trial3.UnitSystem
import app.trial3.Visit
import app.trial3.VisitLog

/**
 * Returns the schema nested in AppDatabase2Impl, which is a different object from the AppSchema
 * declared in this package. Its QueryResult.Value result type marks the schema as synchronous, so
 * creating or migrating with it completes within the call instead of producing a suspending
 * result.
 */
fun KClass<AppDatabase2>.getFactory(): SqlSchema<QueryResult.Value<Unit>> {
    return AppDatabase2Impl.AppSchema
}
/**
 * Every adapter is required and non-null, with no defaults, so a caller must construct all of
 * them. What each parameter accepts is fixed by its declared type, which does not always echo its
 * name; for example, derivedTraitOperationAdapter takes VisitMeasurementAdapters and extraAdapter
 * takes BrameTorAdapters.
 */
fun KClass<AppDatabase2>.createDatabase(
    driver: SqlDriver,
    appStateAdapter: VersionAdapters,
    appVersionStatusAdapter: AppVersionStatus.AppVersionStatusAdapter,
    attributeChoiceAdapter: ChoiceAdapter,
    attributeChoiceListAdapter: IdAdapterHolder,
    attributeMetaAdapter: AttributeMetaColumnAdapters,
    changeReasonLogAdapter: ChangeReasonLog2.ChangeReasonLogAdapter,
    countryAdapter: Country.IdAdapter,
    customerAdapter: Customer2.CustomerIdAdapters,
    datasetAdapter: Dataset2.DatasetAdapters,
    datasetDimensionMetaAdapter: DatasetDimensionMeta2.DatasetDimensionMetaAdapter,
    datasetDimensionMetaLimitAdapter: DatasetDimensionMetaLimit2.DatasetDimensionMetaLimitAdapters,
    derivedTraitOperationAdapter: VisitMeasurementAdapters,
    derivedTraitUnitAdapter: DerivedTraitUnit.Adapters,
    dimensionAdapter: Dimension.Adapter,
    dimensionAttributeAdapter: AttributeAdapters,
    dimensionMetaAdapter: DimensionMeta.Adapter,
    extraAdapter: BrameTorAdapters,
    extraDimensionAdapter: TreatmentFactorAdapters,
    extraLogAdapter: ExtraLog2.ExtraLogAdapters,
    factAdapter: FactColumnAdapters,
    factLogAdapter: FactLog2.FactLogAdapter,
    factLogMeasurementAdapter: MeasurementAdapters2,
    feedbackAdapter: Feedback2.FeedbackAdapters,
    measurementAnalysisJobAdapter: MeasurementAnalysisJob.MeasurementAnalysisJobAdapter,
    measurementChoiceAdapter: MeasurementIdAdapters,
    brameTorAdapter: BrameTor2.BrameTorAdapters,
    brameTorLimitAdapter: BrameTorLimit.BrameTorLimitAdapters,
    brameTorPictureAdapter: BrameTorPicture2.Adapters,
    measurementTypeAdapter: CropIdAdapterHolder,
    partnerAdapter: Partner2.PartnerAdapter,
    plotAdapter: GridAdapters,
    scheduledVisitAdapter: ScheduledVisit.ScheduledVisitAdapter,
    scheduledVisitObservationAdapter: MeasurementAdapters,
    siteAdapter: Site.GetSitesAdapters,
    siteIndexAdapter: TrialAdapters,
    staffPermissionAdapter: StaffPermission2.StaffPermissionAdapter,
    tenantAdapter: Tenant2.TenantIdAdapters,
    tenantFeatureAdapter: TenantIdAdapterHolder,
    traitActionAdapter: TraitAction2.TraitActionAdapters,
    treatmentAdapter: ActionQueryAdapters,
    treatmentFactorAdapter: FactorIdAdapter,
    trialAdapter: Trial.TrialAdapter,
    trialCustomerAdapter: IdAdapters,
    trialCustomerDimensionAdapter: TrialIdAdapterHolder,
    trialDocumentAdapter: TrialDocument2.TrialDocumentAdapters,
    trialIndexAdapter: PlantingAdapters,
    trialLimitAdapter: TrialLimit.TrialLimitAdapter,
    unitAdapter: MeasurementUnit.MeasurementUnitAdapters,
    unitSystemAdapter: UnitSystem.IdAdapter,
    visitAdapter: Visit.VisitAdapters,
    visitLogAdapter: VisitLog.VisitLogAdapters
): AppDatabase2 {
    // Arguments are forwarded positionally, so their order must match AppDatabase2Impl's
    // constructor exactly. When a table gains or loses an adapter, change the parameter list and
    // this call at the same position. Because each adapter has its own type here, a misplaced
    // argument normally fails to compile rather than silently wiring the wrong adapter.
    return AppDatabase2Impl(
        driver,
        appStateAdapter,
        appVersionStatusAdapter,
        attributeChoiceAdapter,
        attributeChoiceListAdapter,
        attributeMetaAdapter,
        changeReasonLogAdapter,
        countryAdapter,
        customerAdapter,
        datasetAdapter,
        datasetDimensionMetaAdapter,
        datasetDimensionMetaLimitAdapter,
        derivedTraitOperationAdapter,
        derivedTraitUnitAdapter,
        dimensionAdapter,
        dimensionAttributeAdapter,
        dimensionMetaAdapter,
        extraAdapter,
        extraDimensionAdapter,
        extraLogAdapter,
        factAdapter,
        factLogAdapter,
        factLogMeasurementAdapter,
        feedbackAdapter,
        measurementAnalysisJobAdapter,
        measurementChoiceAdapter,
        brameTorAdapter,
        brameTorLimitAdapter,
        brameTorPictureAdapter,
        measurementTypeAdapter,
        partnerAdapter,
        plotAdapter,
        scheduledVisitAdapter,
        scheduledVisitObservationAdapter,
        siteAdapter,
        siteIndexAdapter,
        staffPermissionAdapter,
        tenantAdapter,
        tenantFeatureAdapter,
        traitActionAdapter,
        treatmentAdapter,
        treatmentFactorAdapter,
        trialAdapter,
        trialCustomerAdapter,
        trialCustomerDimensionAdapter,
        trialDocumentAdapter,
        trialIndexAdapter,
        trialLimitAdapter,
        unitAdapter,
        unitSystemAdapter,
        visitAdapter,
        visitLogAdapter
    )
}

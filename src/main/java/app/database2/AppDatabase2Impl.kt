package app.database2

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.trial3.AppDatabase2
import app.trial3.AppState
import app.trial3.AppStateQueries
import app.trial3.AppVersionStatus
import app.trial3.AppVersionStatusQueries
import app.trial3.AttributeChoice
import app.trial3.AttributeChoiceList
import app.trial3.AttributeChoiceListQueries
import app.trial3.AttributeChoiceQueries
import app.trial3.AttributeMeta
import app.trial3.AttributeMetaQueries
import app.trial3.ChangeReasonLog2
import app.trial3.ChangeReasonLogQueries
import app.trial3.Country
import app.trial3.CountryQueries
import app.trial3.CropVarietyQueries
import app.trial3.Customer2
import app.trial3.CustomerQueries
import app.trial3.Dataset2
import app.trial3.DatasetDimensionMeta2
import app.trial3.DatasetDimensionMetaLimit2
import app.trial3.DatasetDimensionMetaLimitQueries
import app.trial3.DatasetDimensionMetaQueries
import app.trial3.DatasetQueries
import app.trial3.DerivedTraitOperation
import app.trial3.DerivedTraitOperationQueries
import app.trial3.DerivedTraitUnit
import app.trial3.DerivedTraitUnitQueries
import app.trial3.Dimension2
import app.trial3.DimensionAttribute
import app.trial3.DimensionAttributeQueries
import app.trial3.DimensionMeta2
import app.trial3.DimensionMetaQueries
import app.trial3.DimensionQueries
import app.trial3.Extra
import app.trial3.ExtraDimension
import app.trial3.ExtraDimensionQueries
import app.trial3.ExtraLog2
import app.trial3.ExtraLogQueries
import app.trial3.ExtraQueries
import app.trial3.Fact
import app.trial3.FactLog2
import app.trial3.FactLogMeasurement2
import app.trial3.FactLogMeasurementQueries
import app.trial3.FactLogQueries
import app.trial3.FactQueries
import app.trial3.Feedback2
import app.trial3.FeedbackQueries
import app.trial3.MeasurementAnalysisJob
import app.trial3.MeasurementAnalysisJobQueries
import app.trial3.MeasurementChoice
import app.trial3.MeasurementChoiceQueries
import app.trial3.BrameTor2
import app.trial3.BrameTorLimit
import app.trial3.BrameTorLimitQueries
import app.trial3.BrameTorPicture2
import app.trial3.BrameTorPictureQueries
import app.trial3.BrameTorQueries
import app.trial3.MeasurementType
import app.trial3.MeasurementTypeQueries
import app.trial3.Partner2
import app.trial3.PartnerQueries
import app.trial3.Plot
import app.trial3.PlotQueries
import app.trial3.ScheduledVisit2
import app.trial3.ScheduledVisitObservation2
import app.trial3.ScheduledVisitObservationQueries
import app.trial3.ScheduledVisitQueries
import app.trial3.Site2
import app.trial3.SiteIndex
import app.trial3.SiteIndexQueries
import app.trial3.SiteQueries
import app.trial3.StaffPermission2
import app.trial3.StaffPermissionQueries
import app.trial3.Tenant2
import app.trial3.TenantFeature
import app.trial3.TenantFeatureQueries
import app.trial3.TenantQueries
import app.trial3.TraitAction2
import app.trial3.TraitActionQueries
import app.trial3.Treatment
import app.trial3.TreatmentFactor
import app.trial3.TreatmentFactorQueries
import app.trial3.TreatmentQueries
import app.trial3.Trial2
import app.trial3.TrialCustomer
import app.trial3.TrialCustomerDimension
import app.trial3.TrialCustomerDimensionQueries
import app.trial3.TrialCustomerQueries
import app.trial3.TrialDocument2
import app.trial3.TrialDocumentQueries
import app.trial3.TrialIndex
import app.trial3.TrialIndexQueries
import app.trial3.TrialLimit2
import app.trial3.TrialLimitQueries
import app.trial3.TrialQueries
import app.trial3.Unit2
import app.trial3.UnitQueries
import app.trial3.UnitSystem2
import app.trial3.UnitSystemQueries
import app.trial3.UserQueries
import app.trial3.Visit2
import app.trial3.VisitLog2
import app.trial3.VisitLogQueries
import app.trial3.VisitQueries

/**
 * One database object over a single SqlDriver, with one column adapter per table. The parameters
 * are positional, so inserting a new adapter between existing ones shifts every caller that does
 * not pass them by name. The driver is not kept as a property; it reaches only the superclass and
 * the query initializers below.
 */
private class AppDatabase2Impl(
    driver: SqlDriver,
    appStateAdapter: AppState.Adapter,
    appVersionStatusAdapter: AppVersionStatus.AppVersionStatusAdapter,
    attributeChoiceAdapter: AttributeChoice.Adapter,
    attributeChoiceListAdapter: AttributeChoiceList.Adapter,
    attributeMetaAdapter: AttributeMeta.Adapter,
    changeReasonLogAdapter: ChangeReasonLog2.Adapter,
    countryAdapter: Country.IdAdapter,
    customerAdapter: Customer2.Adapter,
    datasetAdapter: Dataset2.Adapter,
    datasetDimensionMetaAdapter: DatasetDimensionMeta2.Adapter,
    datasetDimensionMetaLimitAdapter: DatasetDimensionMetaLimit2.Adapter,
    derivedTraitOperationAdapter: DerivedTraitOperation.Adapter,
    derivedTraitUnitAdapter: DerivedTraitUnit.Adapters,
    dimensionAdapter: Dimension2.Adapter,
    dimensionAttributeAdapter: DimensionAttribute.Adapter,
    dimensionMetaAdapter: DimensionMeta2.Adapter,
    extraAdapter: Extra.Adapter,
    extraDimensionAdapter: ExtraDimension.Adapter,
    extraLogAdapter: ExtraLog2.Adapter,
    factAdapter: Fact.Adapter,
    factLogAdapter: FactLog2.Adapter,
    factLogMeasurementAdapter: FactLogMeasurement2.Adapter,
    feedbackAdapter: Feedback2.Adapter,
    measurementAnalysisJobAdapter: MeasurementAnalysisJob.MeasurementAnalysisJobAdapter,
    measurementChoiceAdapter: MeasurementChoice.Adapter,
    brameTorAdapter: BrameTor2.Adapter,
    brameTorLimitAdapter: BrameTorLimit.BrameTorLimitAdapters,
    brameTorPictureAdapter: BrameTorPicture2.Adapter,
    measurementTypeAdapter: MeasurementType.Adapter,
    partnerAdapter: Partner2.Adapter,
    plotAdapter: Plot.Adapter,
    scheduledVisitAdapter: ScheduledVisit2.Adapter,
    scheduledVisitObservationAdapter: ScheduledVisitObservation2.Adapter,
    siteAdapter: Site2.Adapter,
    siteIndexAdapter: SiteIndex.Adapter,
    staffPermissionAdapter: StaffPermission2.Adapter,
    tenantAdapter: Tenant2.Adapter,
    tenantFeatureAdapter: TenantFeature.Adapter,
    traitActionAdapter: TraitAction2.Adapter,
    treatmentAdapter: Treatment.Adapter,
    treatmentFactorAdapter: TreatmentFactor.Adapter,
    trialAdapter: Trial2.Adapter,
    trialCustomerAdapter: TrialCustomer.Adapter,
    trialCustomerDimensionAdapter: TrialCustomerDimension.Adapter,
    trialDocumentAdapter: TrialDocument2.Adapter,
    trialIndexAdapter: TrialIndex.Adapter,
    trialLimitAdapter: TrialLimit2.Adapter,
    unitAdapter: Unit2.Adapter,
    unitSystemAdapter: UnitSystem2.Adapter,
    visitAdapter: Visit2.Adapter,
    visitLogAdapter: VisitLog2.Adapter,
) : TransacterImpl(driver), AppDatabase2 {

    // Every query object here is built from constructor parameters alone and never reads another
    // property, so reordering these declarations does not change what gets built. All of them
    // share the one driver, so a transaction opened through this object also covers writes made
    // through any of them, and they commit or roll back together.
    override val appStateQueries: AppStateQueries = AppStateQueries(driver, appStateAdapter)

    override val appVersionStatusQueries: AppVersionStatusQueries = AppVersionStatusQueries(driver, appVersionStatusAdapter)

    // Adapters after a query object's own one belong to other tables. The same instance is passed
    // to every query object that takes it, so a given table's columns are converted the same way
    // in each of them. The dataset adapter is the most widely shared.
    override val attributeChoiceQueries: AttributeChoiceQueries = AttributeChoiceQueries(driver, attributeChoiceAdapter, datasetAdapter)

    // Attribute choice lists also take the attribute choice adapter, so a change to that adapter
    // reaches both of these query objects.
    override val attributeChoiceListQueries: AttributeChoiceListQueries = AttributeChoiceListQueries(driver, attributeChoiceListAdapter, datasetAdapter, attributeChoiceAdapter)

    override val attributeMetaQueries: AttributeMetaQueries = AttributeMetaQueries(driver, attributeMetaAdapter, datasetAdapter)

    override val changeReasonLogQueries: ChangeReasonLogQueries = ChangeReasonLogQueries(driver, changeReasonLogAdapter)

    override val countryQueries: CountryQueries = CountryQueries(driver, countryAdapter)

    // Takes the driver only, with no adapter. The same holds for userQueries further down.
    override val cropVarietyQueries: CropVarietyQueries = CropVarietyQueries(driver)

    override val customerQueries: CustomerQueries = CustomerQueries(driver, customerAdapter)

    // This takes the widest set of adapters in the class, eight besides its own, from dimensions
    // to trial limits. Changing any one of them therefore also changes dataset queries, not just
    // the table's own query object.
    override val datasetQueries: DatasetQueries = DatasetQueries(driver, datasetAdapter,
            datasetDimensionMetaAdapter, datasetDimensionMetaLimitAdapter, dimensionAdapter,
            dimensionMetaAdapter, brameTorAdapter, brameTorLimitAdapter, trialLimitAdapter)

    override val datasetDimensionMetaQueries: DatasetDimensionMetaQueries = DatasetDimensionMetaQueries(driver, datasetDimensionMetaAdapter,
            datasetAdapter,
            datasetDimensionMetaLimitAdapter,
            dimensionMetaAdapter, siteAdapter)

    override val datasetDimensionMetaLimitQueries: DatasetDimensionMetaLimitQueries =
        DatasetDimensionMetaLimitQueries(driver, datasetDimensionMetaLimitAdapter, datasetAdapter, datasetDimensionMetaAdapter)

    override val derivedTraitOperationQueries: DerivedTraitOperationQueries =
        DerivedTraitOperationQueries(driver, derivedTraitOperationAdapter)

    override val derivedTraitUnitQueries: DerivedTraitUnitQueries = DerivedTraitUnitQueries(driver, derivedTraitUnitAdapter)

    // Besides trialQueries, only this and unitSystemQueries take the trial adapter.
    override val dimensionQueries: DimensionQueries = DimensionQueries(driver, dimensionAdapter, datasetDimensionMetaAdapter,
            datasetAdapter, trialAdapter, dimensionAttributeAdapter)

    override val dimensionAttributeQueries: DimensionAttributeQueries = DimensionAttributeQueries(driver, dimensionAttributeAdapter, datasetAdapter)

    override val dimensionMetaQueries: DimensionMetaQueries = DimensionMetaQueries(driver, dimensionMetaAdapter, datasetAdapter)

    override val extraQueries: ExtraQueries = ExtraQueries(driver, extraAdapter, datasetAdapter, extraDimensionAdapter)

    override val extraDimensionQueries: ExtraDimensionQueries = ExtraDimensionQueries(driver, extraDimensionAdapter)

    override val extraLogQueries: ExtraLogQueries = ExtraLogQueries(driver, extraLogAdapter, datasetAdapter, extraDimensionAdapter)

    override val factQueries: FactQueries = FactQueries(driver, factAdapter, datasetAdapter, brameTorAdapter)

    // The fact log measurement adapter goes both to its own query object and to factLogQueries.
    override val factLogQueries: FactLogQueries =
        FactLogQueries(driver, factLogAdapter, datasetAdapter, factLogMeasurementAdapter, brameTorAdapter)

    override val factLogMeasurementQueries: FactLogMeasurementQueries = FactLogMeasurementQueries(driver, factLogMeasurementAdapter)

    override val feedbackQueries: FeedbackQueries = FeedbackQueries(driver, feedbackAdapter)

    override val measurementAnalysisJobQueries: MeasurementAnalysisJobQueries = MeasurementAnalysisJobQueries(driver, measurementAnalysisJobAdapter)

    override val measurementChoiceQueries: MeasurementChoiceQueries = MeasurementChoiceQueries(driver, measurementChoiceAdapter, datasetAdapter)

    override val brameTorQueries: BrameTorQueries = BrameTorQueries(driver, brameTorAdapter,
            datasetAdapter, scheduledVisitAdapter, brameTorLimitAdapter, trialLimitAdapter, measurementChoiceAdapter)

    override val brameTorLimitQueries: BrameTorLimitQueries =
        BrameTorLimitQueries(driver, brameTorLimitAdapter, datasetAdapter, brameTorAdapter)

    override val brameTorPictureQueries: BrameTorPictureQueries =
        BrameTorPictureQueries(driver, brameTorPictureAdapter, datasetAdapter)

    override val measurementTypeQueries: MeasurementTypeQueries = MeasurementTypeQueries(driver, measurementTypeAdapter, datasetAdapter)

    override val partnerQueries: PartnerQueries = PartnerQueries(driver, partnerAdapter)

    override val plotQueries: PlotQueries = PlotQueries(driver, plotAdapter, datasetDimensionMetaAdapter, dimensionAdapter)

    override val scheduledVisitQueries: ScheduledVisitQueries = ScheduledVisitQueries(driver, scheduledVisitAdapter,
            datasetAdapter, scheduledVisitObservationAdapter, brameTorAdapter, datasetDimensionMetaAdapter)

    override val scheduledVisitObservationQueries: ScheduledVisitObservationQueries = ScheduledVisitObservationQueries(driver,
            scheduledVisitObservationAdapter, scheduledVisitAdapter, datasetAdapter, brameTorAdapter, brameTorLimitAdapter)

    // Apart from their own query objects, site queries are the only ones given the customer and
    // partner adapters.
    override val siteQueries: SiteQueries = SiteQueries(driver, siteAdapter, datasetAdapter, customerAdapter, partnerAdapter)

    override val siteIndexQueries: SiteIndexQueries = SiteIndexQueries(driver, siteIndexAdapter)

    override val staffPermissionQueries: StaffPermissionQueries = StaffPermissionQueries(driver, staffPermissionAdapter)

    // Tenant queries also take the tenant feature adapter, while tenantFeatureQueries below takes
    // only its own.
    override val tenantQueries: TenantQueries = TenantQueries(driver, tenantAdapter, tenantFeatureAdapter)

    override val tenantFeatureQueries: TenantFeatureQueries = TenantFeatureQueries(driver, tenantFeatureAdapter)

    override val traitActionQueries: TraitActionQueries = TraitActionQueries(driver, traitActionAdapter)

    // Treatment queries take the factor adapter, and treatmentFactorQueries takes the treatment
    // adapter in turn, so a change to either adapter reaches both.
    override val treatmentQueries: TreatmentQueries = TreatmentQueries(driver, treatmentAdapter, treatmentFactorAdapter)

    override val treatmentFactorQueries: TreatmentFactorQueries =
        TreatmentFactorQueries(driver, treatmentFactorAdapter, treatmentAdapter, datasetDimensionMetaAdapter)

    override val trialQueries: TrialQueries = TrialQueries(driver, trialAdapter, siteAdapter, datasetAdapter, trialDocumentAdapter)

    override val trialCustomerQueries: TrialCustomerQueries = TrialCustomerQueries(driver, trialCustomerAdapter)

    override val trialCustomerDimensionQueries: TrialCustomerDimensionQueries =
        TrialCustomerDimensionQueries(driver, trialCustomerDimensionAdapter)

    override val trialDocumentQueries: TrialDocumentQueries = TrialDocumentQueries(driver, trialDocumentAdapter)

    // Apart from siteIndexQueries itself, only trial index queries receive the site index adapter.
    override val trialIndexQueries: TrialIndexQueries = TrialIndexQueries(driver, trialIndexAdapter, siteIndexAdapter)

    override val trialLimitQueries: TrialLimitQueries =
        TrialLimitQueries(driver, trialLimitAdapter, brameTorAdapter, datasetAdapter, dimensionAdapter)

    override val unitQueries: UnitQueries = UnitQueries(driver, unitAdapter, datasetAdapter)

    override val unitSystemQueries: UnitSystemQueries = UnitSystemQueries(driver, unitSystemAdapter, trialAdapter)

    override val userQueries: UserQueries = UserQueries(driver)

    // The scheduled visit adapter is shared by both visit query objects and by measurement meta,
    // scheduled visit and observation queries.
    override val visitQueries: VisitQueries = VisitQueries(driver, visitAdapter, scheduledVisitAdapter, brameTorAdapter)

    override val visitLogQueries: VisitLogQueries = VisitLogQueries(driver, visitLogAdapter, scheduledVisitAdapter)

    object AppSchema : SqlSchema<QueryResult.Value<Unit>>
}

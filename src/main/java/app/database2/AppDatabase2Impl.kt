/*
 * Builds the app's SQLDelight database and its SQLite schema. AppDatabase2Impl takes one driver
 * and one column adapter per table, hands the driver and the fitting adapters to each query object
 * at construction, and exposes those objects as the AppDatabase2 properties. AppSchema reports
 * schema version 10 and builds a fresh database in create: it lays down one legacy table, then
 * replays every upgrade from version 0. It upgrades an existing database in migrate, which splits
 * the requested range at each AfterVersion callback. Each stage goes to migrateInternal, whose
 * nine guarded blocks run in ascending order, each only when its step falls inside the stage.
 */
package app.database2

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.trial3.AppDatabase2
import app.trial3.AppStateQueries
import app.trial3.AppVersionStatus
import app.trial3.AppVersionStatusQueries
import app.trial3.AttributeChoiceListQueries
import app.trial3.AttributeChoiceQueries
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
import app.trial3.DerivedTraitOperationQueries
import app.trial3.DerivedTraitUnit
import app.trial3.DerivedTraitUnitQueries
import app.trial3.DimensionAttributeQueries
import app.trial3.DimensionMetaQueries
import app.trial3.DimensionQueries
import app.trial3.ExtraDimensionQueries
import app.trial3.ExtraLog2
import app.trial3.ExtraLogQueries
import app.trial3.ExtraQueries
import app.trial3.FactLog2
import app.trial3.FactLogMeasurementQueries
import app.trial3.FactLogQueries
import app.trial3.FactQueries
import app.trial3.Feedback2
import app.trial3.FeedbackQueries
import app.trial3.MeasurementAnalysisJob
import app.trial3.MeasurementAnalysisJobQueries
import app.trial3.MeasurementChoiceQueries
import app.trial3.BrameTor2
import app.trial3.BrameTorLimit
import app.trial3.BrameTorLimitQueries
import app.trial3.BrameTorPicture2
import app.trial3.BrameTorPictureQueries
import app.trial3.BrameTorQueries
import app.trial3.MeasurementTypeQueries
import app.trial3.Partner2
import app.trial3.PartnerQueries
import app.trial3.PlotQueries
import app.trial3.ScheduledVisitObservationQueries
import app.trial3.ScheduledVisitQueries
import app.trial3.SiteIndexQueries
import app.trial3.SiteQueries
import app.trial3.StaffPermission2
import app.trial3.StaffPermissionQueries
import app.trial3.Tenant2
import app.trial3.TenantFeatureQueries
import app.trial3.TenantQueries
import app.trial3.TraitAction2
import app.trial3.TraitActionQueries
import app.trial3.TreatmentFactorQueries
import app.trial3.TreatmentQueries
import app.trial3.TrialCustomerDimensionQueries
import app.trial3.TrialCustomerQueries
import app.trial3.TrialDocument2
import app.trial3.TrialDocumentQueries
import app.trial3.TrialIndexQueries
import app.trial3.TrialLimitQueries
import app.trial3.TrialQueries
import app.trial3.UnitQueries
import app.trial3.UnitSystemQueries
import app.trial3.UserQueries
import app.trial3.VisitLogQueries
import app.trial3.VisitQueries
import app.trial3.ActionQueryAdapters
import app.trial3.AttributeAdapters
import app.trial3.AttributeMetaColumnAdapters
import app.trial3.BrameTorAdapters
import app.trial3.ChoiceAdapter
import app.trial3.CropIdAdapterHolder
import app.trial3.Dimension
import app.trial3.DimensionMeta
import app.trial3.FactColumnAdapters
import app.trial3.FactorIdAdapter
import app.trial3.GridAdapters
import app.trial3.IdAdapterHolder
import app.trial3.IdAdapters
import app.trial3.MeasurementAdapters
import app.trial3.MeasurementAdapters2
import app.trial3.MeasurementIdAdapters
import app.trial3.MeasurementUnit
import app.trial3.PlantingAdapters
import app.trial3.ScheduledVisit
import app.trial3.Site
import app.trial3.TenantIdAdapterHolder
import app.trial3.TreatmentFactorAdapters
import app.trial3.Trial
import app.trial3.TrialAdapters
import app.trial3.TrialIdAdapterHolder
import app.trial3.TrialLimit
import app.trial3.UnitSystem
import app.trial3.VersionAdapters
import app.trial3.Visit
import app.trial3.VisitLog
import app.trial3.VisitMeasurementAdapters

/**
 * One database object over a single SqlDriver, with one column adapter per table. The parameters
 * are positional, so inserting a new adapter between existing ones shifts every caller that does
 * not pass them by name. The driver is not kept as a property; it reaches only the superclass and
 * the query initializers below.
 * It is the entry point that ties all query objects to one driver. TransacterImpl runs transactions
 * on that same driver, so calls made through different query objects can share one transaction.
 */
internal class AppDatabase2Impl(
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
    visitLogAdapter: VisitLog.VisitLogAdapters,
) : TransacterImpl(driver), AppDatabase2 {

    // The query properties are built eagerly, once per database object, in the order written here.
    // Every one receives the same driver the superclass got. appStateQueries gets just the
    // AppState adapter. Its table holds one row at most, because of the CHECK (id = 1) in block 5.
    override val appStateQueries: AppStateQueries = AppStateQueries(driver, appStateAdapter)

    // Gets only its own adapter. The AppVersionStatus table comes from block 2, not block 5, and
    // is keyed by the tenant string, so each tenant has a single status row.
    override val appVersionStatusQueries: AppVersionStatusQueries = AppVersionStatusQueries(driver, appVersionStatusAdapter)

    // datasetAdapter goes here and to most query objects below, 24 of them including
    // datasetQueries. All of them receive the one instance handed to the constructor, not a copy
    // made per object.
    override val attributeChoiceQueries: AttributeChoiceQueries = AttributeChoiceQueries(driver, attributeChoiceAdapter, datasetAdapter)

    // Also receives attributeChoiceAdapter, the same instance attributeChoiceQueries holds, placed
    // after its own list adapter and datasetAdapter. The arguments are positional, so their order
    // has to follow the constructor's parameter order.
    override val attributeChoiceListQueries: AttributeChoiceListQueries = AttributeChoiceListQueries(driver, attributeChoiceListAdapter, datasetAdapter, attributeChoiceAdapter)

    // Its own adapter followed by datasetAdapter. In the schema, AttributeMeta rows must point at
    // a DimensionMeta and may point at an AttributeChoiceList.
    override val attributeMetaQueries: AttributeMetaQueries = AttributeMetaQueries(driver, attributeMetaAdapter, datasetAdapter)

    // Only its own adapter. ChangeReasonLog in block 5 declares no REFERENCES, so it ties trials,
    // BrameTor rows, facts and fact logs together by plain column values alone.
    override val changeReasonLogQueries: ChangeReasonLogQueries = ChangeReasonLogQueries(driver, changeReasonLogAdapter)

    // countryAdapter goes to this query object and no other. Country is the only table created in
    // block 1, so it exists on every database that has run that step.
    override val countryQueries: CountryQueries = CountryQueries(driver, countryAdapter)

    // Built from the driver alone; it and userQueries are the two query objects that get no column
    // adapter. CropVariety in block 5 holds only two Dimension ids under a unique pair constraint.
    override val cropVarietyQueries: CropVarietyQueries = CropVarietyQueries(driver)

    // customerAdapter is also passed to siteQueries. Site's customerId references Customer with ON
    // DELETE SET NULL, and TrialCustomer links customers to trials.
    override val customerQueries: CustomerQueries = CustomerQueries(driver, customerAdapter)

    // Gets the widest set of adapters here: its own, then DatasetDimensionMeta, its limits,
    // Dimension, DimensionMeta, BrameTor, BrameTorLimit and TrialLimit. The continuation lines
    // keep the positional order, so moving any argument hands an adapter to a different
    // constructor slot.
    override val datasetQueries: DatasetQueries = DatasetQueries(driver, datasetAdapter,
            datasetDimensionMetaAdapter, datasetDimensionMetaLimitAdapter, dimensionAdapter,
            dimensionMetaAdapter, brameTorAdapter, brameTorLimitAdapter, trialLimitAdapter)

    // Besides its own adapter, it gets datasetAdapter, the limit adapter, dimensionMetaAdapter and
    // siteAdapter. siteAdapter also reaches siteQueries and trialQueries, the same instance in all
    // three. datasetDimensionMetaAdapter goes to seven query objects in all.
    override val datasetDimensionMetaQueries: DatasetDimensionMetaQueries = DatasetDimensionMetaQueries(driver, datasetDimensionMetaAdapter,
            datasetAdapter,
            datasetDimensionMetaLimitAdapter,
            dimensionMetaAdapter, siteAdapter)

    // Takes its own adapter plus those of Dataset and DatasetDimensionMeta. This follows the
    // schema's references from DatasetDimensionMetaLimit to DatasetDimensionMeta, and from there
    // to Dataset.
    override val datasetDimensionMetaLimitQueries: DatasetDimensionMetaLimitQueries =
        DatasetDimensionMetaLimitQueries(driver, datasetDimensionMetaLimitAdapter, datasetAdapter, datasetDimensionMetaAdapter)

    // Receives the adapter typed VisitMeasurementAdapters. In the current schema, its table is the
    // DerivedTraitOperation from block 5. That table replaced the version-1 derivedTraitOperation
    // without carrying over any of its rows.
    override val derivedTraitOperationQueries: DerivedTraitOperationQueries =
        DerivedTraitOperationQueries(driver, derivedTraitOperationAdapter)

    // Only its own adapter. Its table is the DerivedTraitUnit from block 5, where unitLabel is NOT
    // NULL and brameTorId references BrameTor.
    override val derivedTraitUnitQueries: DerivedTraitUnitQueries = DerivedTraitUnitQueries(driver, derivedTraitUnitAdapter)

    // Gets trialAdapter and dimensionAttributeAdapter next to its own adapter and the dataset-side
    // adapters. In the schema, Trial holds five optional Dimension references, and
    // DimensionAttribute rows each point at one Dimension.
    override val dimensionQueries: DimensionQueries = DimensionQueries(driver, dimensionAdapter, datasetDimensionMetaAdapter,
            datasetAdapter, trialAdapter, dimensionAttributeAdapter)

    // Its own adapter, typed AttributeAdapters, is the same instance dimensionQueries above
    // received, followed by datasetAdapter.
    override val dimensionAttributeQueries: DimensionAttributeQueries = DimensionAttributeQueries(driver, dimensionAttributeAdapter, datasetAdapter)

    // Its own adapter plus datasetAdapter. dimensionMetaAdapter also goes to datasetQueries and
    // datasetDimensionMetaQueries.
    override val dimensionMetaQueries: DimensionMetaQueries = DimensionMetaQueries(driver, dimensionMetaAdapter, datasetAdapter)

    // Also gets extraDimensionAdapter, the same instance that extraDimensionQueries and
    // extraLogQueries receive. ExtraDimension rows carry an extraId but declare no reference to
    // Extra.
    override val extraQueries: ExtraQueries = ExtraQueries(driver, extraAdapter, datasetAdapter, extraDimensionAdapter)

    // Only its own adapter, which this query object shares with extraQueries and extraLogQueries.
    override val extraDimensionQueries: ExtraDimensionQueries = ExtraDimensionQueries(driver, extraDimensionAdapter)

    // Mirrors extraQueries, with the ExtraLog adapter in front. ExtraLog repeats Extra's columns
    // but drops referenceDimensionId and adds version and sourceId.
    override val extraLogQueries: ExtraLogQueries = ExtraLogQueries(driver, extraLogAdapter, datasetAdapter, extraDimensionAdapter)

    // Its own adapter, then datasetAdapter and brameTorAdapter. Fact rows keep their values in
    // fixed slot columns rather than in child rows.
    override val factQueries: FactQueries = FactQueries(driver, factAdapter, datasetAdapter, brameTorAdapter)

    // factLogMeasurementAdapter, typed MeasurementAdapters2, goes here and to
    // factLogMeasurementQueries. FactLog has none of Fact's slot columns. Its values live in
    // FactLogMeasurement rows, keyed by fact log and BrameTor.
    override val factLogQueries: FactLogQueries =
        FactLogQueries(driver, factLogAdapter, datasetAdapter, factLogMeasurementAdapter, brameTorAdapter)

    // Only its own adapter. Each FactLogMeasurement row records a required order and value, and an
    // optional url and unitId.
    override val factLogMeasurementQueries: FactLogMeasurementQueries = FactLogMeasurementQueries(driver, factLogMeasurementAdapter)

    // Only its own adapter. Feedback ids are TEXT, so every insert has to supply one, and every
    // column of the table is required.
    override val feedbackQueries: FeedbackQueries = FeedbackQueries(driver, feedbackAdapter)

    // Its table appears only in block 9, the last step before version 10. Rows are keyed by fact,
    // BrameTor and analysis type, so the key rejects a second job for the same triple.
    override val measurementAnalysisJobQueries: MeasurementAnalysisJobQueries = MeasurementAnalysisJobQueries(driver, measurementAnalysisJobAdapter)

    // measurementChoiceAdapter is shared with brameTorQueries. Block 8 later adds a nullable
    // isDeleted column to MeasurementChoice, with default 0.
    override val measurementChoiceQueries: MeasurementChoiceQueries = MeasurementChoiceQueries(driver, measurementChoiceAdapter, datasetAdapter)

    // Gets scheduledVisitAdapter, brameTorLimitAdapter, trialLimitAdapter and
    // measurementChoiceAdapter next to its own adapter and datasetAdapter. In the schema,
    // ScheduledVisit.baseDateId, BrameTorLimit and TrialLimit each hold BrameTor ids.
    override val brameTorQueries: BrameTorQueries = BrameTorQueries(driver, brameTorAdapter,
            datasetAdapter, scheduledVisitAdapter, brameTorLimitAdapter, trialLimitAdapter, measurementChoiceAdapter)

    // Its own adapter, then datasetAdapter and brameTorAdapter. brameTorAdapter reaches nine query
    // objects in all, more than any adapter except datasetAdapter.
    override val brameTorLimitQueries: BrameTorLimitQueries =
        BrameTorLimitQueries(driver, brameTorLimitAdapter, datasetAdapter, brameTorAdapter)

    // Its own adapter plus datasetAdapter. Each BrameTorPicture row needs a description, a file
    // name and a URL, and points at one BrameTor.
    override val brameTorPictureQueries: BrameTorPictureQueries =
        BrameTorPictureQueries(driver, brameTorPictureAdapter, datasetAdapter)

    // measurementTypeAdapter is typed CropIdAdapterHolder and goes only to this query object,
    // together with datasetAdapter.
    override val measurementTypeQueries: MeasurementTypeQueries = MeasurementTypeQueries(driver, measurementTypeAdapter, datasetAdapter)

    // partnerAdapter is shared with siteQueries. When foreign key enforcement is on, deleting a
    // Partner sets Site.partnerId to NULL.
    override val partnerQueries: PartnerQueries = PartnerQueries(driver, partnerAdapter)

    // Gets the DatasetDimensionMeta and Dimension adapters but not datasetAdapter. Plot's 64 dim
    // slots each reference Dimension, while Fact's dim slots declare no reference.
    override val plotQueries: PlotQueries = PlotQueries(driver, plotAdapter, datasetDimensionMetaAdapter, dimensionAdapter)

    // Gets scheduledVisitObservationAdapter, typed MeasurementAdapters, plus the Dataset, BrameTor
    // and DatasetDimensionMeta adapters. scheduledVisitAdapter reaches five query objects in all.
    override val scheduledVisitQueries: ScheduledVisitQueries = ScheduledVisitQueries(driver, scheduledVisitAdapter,
            datasetAdapter, scheduledVisitObservationAdapter, brameTorAdapter, datasetDimensionMetaAdapter)

    // Its own adapter, then the ScheduledVisit, Dataset, BrameTor and BrameTorLimit adapters, in
    // that order. Each observation row pairs one scheduled visit with one BrameTor.
    override val scheduledVisitObservationQueries: ScheduledVisitObservationQueries = ScheduledVisitObservationQueries(driver,
            scheduledVisitObservationAdapter, scheduledVisitAdapter, datasetAdapter, brameTorAdapter, brameTorLimitAdapter)

    // Gets customerAdapter and partnerAdapter along with its own adapter and datasetAdapter. Site
    // keeps one row per dimension, since dimensionId is its primary key.
    override val siteQueries: SiteQueries = SiteQueries(driver, siteAdapter, datasetAdapter, customerAdapter, partnerAdapter)

    // siteIndexAdapter, typed TrialAdapters, is shared with trialIndexQueries. SiteIndex is keyed
    // by (trialId, id), so one site id may appear under several trials.
    override val siteIndexQueries: SiteIndexQueries = SiteIndexQueries(driver, siteIndexAdapter)

    // Only its own adapter. A StaffPermission row must name a trial, while its scheduled visit and
    // site are optional.
    override val staffPermissionQueries: StaffPermissionQueries = StaffPermissionQueries(driver, staffPermissionAdapter)

    // Also gets tenantFeatureAdapter, the same instance tenantFeatureQueries holds. TenantFeature
    // rows reference Tenant(id) and carry no key.
    override val tenantQueries: TenantQueries = TenantQueries(driver, tenantAdapter, tenantFeatureAdapter)

    // Only its own adapter, which it shares with tenantQueries.
    override val tenantFeatureQueries: TenantFeatureQueries = TenantFeatureQueries(driver, tenantFeatureAdapter)

    // Only its own adapter. Block 9 rebuilds TraitAction with three extra nullable columns and
    // makes targetMeasurementValue nullable.
    override val traitActionQueries: TraitActionQueries = TraitActionQueries(driver, traitActionAdapter)

    // Gets treatmentFactorAdapter, typed FactorIdAdapter, which also goes to
    // treatmentFactorQueries.
    override val treatmentQueries: TreatmentQueries = TreatmentQueries(driver, treatmentAdapter, treatmentFactorAdapter)

    // Its own adapter, then those of Treatment and DatasetDimensionMeta. TreatmentFactor.factorId
    // points at DatasetDimensionMetaLimit rows, and each of those belongs to a
    // DatasetDimensionMeta.
    override val treatmentFactorQueries: TreatmentFactorQueries =
        TreatmentFactorQueries(driver, treatmentFactorAdapter, treatmentAdapter, datasetDimensionMetaAdapter)

    // Gets siteAdapter, datasetAdapter and trialDocumentAdapter next to its own. trialAdapter also
    // goes to dimensionQueries and unitSystemQueries.
    override val trialQueries: TrialQueries = TrialQueries(driver, trialAdapter, siteAdapter, datasetAdapter, trialDocumentAdapter)

    // Only its own adapter, typed IdAdapters. TrialCustomer pairs are unique, so linking the same
    // customer to the same trial twice is rejected.
    override val trialCustomerQueries: TrialCustomerQueries = TrialCustomerQueries(driver, trialCustomerAdapter)

    // Only its own adapter. TrialCustomerDimension pairs a trial with a dimension, and each pair
    // may appear at most once.
    override val trialCustomerDimensionQueries: TrialCustomerDimensionQueries =
        TrialCustomerDimensionQueries(driver, trialCustomerDimensionAdapter)

    // Only its own adapter, which it shares with trialQueries.
    override val trialDocumentQueries: TrialDocumentQueries = TrialDocumentQueries(driver, trialDocumentAdapter)

    // Gets siteIndexAdapter next to its own, matching SiteIndex.trialId, which references
    // TrialIndex(id).
    override val trialIndexQueries: TrialIndexQueries = TrialIndexQueries(driver, trialIndexAdapter, siteIndexAdapter)

    // Its own adapter, then the BrameTor, Dataset and Dimension adapters. Each TrialLimit row
    // holds only a BrameTor id and a Dimension id.
    override val trialLimitQueries: TrialLimitQueries =
        TrialLimitQueries(driver, trialLimitAdapter, brameTorAdapter, datasetAdapter, dimensionAdapter)

    // Its own adapter, typed MeasurementUnit.MeasurementUnitAdapters, plus datasetAdapter.
    // BrameTor.unitId references Unit with ON DELETE SET NULL.
    override val unitQueries: UnitQueries = UnitQueries(driver, unitAdapter, datasetAdapter)

    // Also gets trialAdapter. Unit and Trial each carry a NOT NULL unitSystemId that references
    // UnitSystem.
    override val unitSystemQueries: UnitSystemQueries = UnitSystemQueries(driver, unitSystemAdapter, trialAdapter)

    // Built from the driver alone, like cropVarietyQueries. User ids are TEXT and email is
    // required, while name may be NULL.
    override val userQueries: UserQueries = UserQueries(driver)

    // Gets scheduledVisitAdapter and brameTorAdapter next to its own adapter.
    // Visit.scheduledVisitId is NOT NULL but is not declared as a reference.
    override val visitQueries: VisitQueries = VisitQueries(driver, visitAdapter, scheduledVisitAdapter, brameTorAdapter)

    // The last query object; it gets scheduledVisitAdapter next to its own adapter. VisitLog
    // repeats Visit's columns and adds version and sourceId.
    override val visitLogQueries: VisitLogQueries = VisitLogQueries(driver, visitLogAdapter, scheduledVisitAdapter)

  // Nested in the class but needs no instance. Every statement in this object goes through
  // driver.execute with identifier null, which asks the driver for a fresh statement instead of a
  // cached one. Each also passes parameters 0, since no statement binds any values.
  object AppSchema : SqlSchema<QueryResult.Value<Unit>> {
    // Returns 10, one above the highest block guard, which is block 9. create migrates from 0 to
    // this value, so a new block k runs on fresh databases only while k is below it. A block 10
    // added without raising this to 11 would never be run by create.
    override val version: Long
      get() = 10

    // A fresh database is built by replaying every block from version 0. With oldVersion 0, every
    // `oldVersion <= k` test holds, so each block whose k is below version runs. Blocks 3 and 5
    // alter and drop the version-1 table derivedTraitOperation, which no block creates, so create
    // lays it down first.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Its brameTorId is TEXT and it has no key. Block 3 adds scheduledVisitId to it and block 5
      // drops it, so on a fresh database it lives only until the migrate call below reaches block
      // 5.
      driver.execute(null, "CREATE TABLE derivedTraitOperation (brameTorId TEXT NOT NULL, operation TEXT NOT NULL, type TEXT NOT NULL)", 0)
      // No callbacks are passed, so migrate reduces to a single migrateInternal(driver, 0, 10)
      // call that runs blocks 1 through 9 in order.
      return migrate(driver, 0L, version)
    }

    // Runs each schema step that lies between oldVersion and newVersion.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Block k runs when oldVersion <= k and newVersion > k, that is, when the step from k to k+1
      // lies in the range. Example: oldVersion 3 and newVersion 6 run blocks 3, 4 and 5 and skip
      // 1, 2 and 6 to 9. When oldVersion equals or exceeds newVersion, no block runs and the
      // method just returns.
      if (oldVersion <= 1 && newVersion > 1) {
        // Country's id is INTEGER PRIMARY KEY without NOT NULL. That makes it SQLite's rowid
        // alias, so an insert that leaves id out gets the next rowid.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Country (
          |id INTEGER PRIMARY KEY,
          |name TEXT NOT NULL,
          |isoCode TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
      }
      // Block 2 adds AppVersionStatus. Block 5 later creates many tables but not this one, so it
      // exists only on databases that have passed through this step.
      if (oldVersion <= 2 && newVersion > 2) {
        // Keyed by the tenant text, so each tenant has exactly one status row. grace_period_end is
        // the only nullable column, and app_version is a required integer.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE AppVersionStatus (
          |    tenant TEXT NOT NULL PRIMARY KEY,
          |    status TEXT NOT NULL,
          |    grace_period_end INTEGER,
          |    app_version INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
      }
      // Block 3 needs derivedTraitOperation to exist. A fresh database gets it from create, and an
      // upgraded one has it from its version-1 schema.
      if (oldVersion <= 3 && newVersion > 3) {
        // A column added with DEFAULT NULL leaves every existing row reading NULL in
        // scheduledVisitId. Rows inserted later get NULL too, unless they set the column.
        driver.execute(
          identifier = null,
          sql = """
          |ALTER TABLE derivedTraitOperation ADD COLUMN scheduledVisitId TEXT DEFAULT NULL
          """.trimMargin(),
          parameters = 0,
        )
      }
      // Block 4 adds a table that block 5 drops again, so a fresh database builds it only to
      // remove it one block later.
      if (oldVersion <= 4 && newVersion > 4) {
        // The table has no key and a nullable unitLabel. Its replacement in block 5 makes
        // unitLabel NOT NULL and gives brameTorId integer affinity instead of TEXT.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE derivedTraitUnit(
          |brameTorId TEXT NOT NULL,
          |unitLabel TEXT
          |)
          """.trimMargin(),
          parameters = 0,
        )
      }
      // Block 5 replaces the two derived-trait tables, then lays down almost all of the remaining
      // schema and its indexes. None of its CREATE TABLE statements say IF NOT EXISTS, so each
      // expects its table to be absent. If one already exists, that execute throws and the
      // statements after it do not run.
      if (oldVersion <= 5 && newVersion > 5) {
        // The rows of derivedTraitOperation are discarded with it, and nothing is copied into the
        // DerivedTraitOperation created at the end of this block. The drop has to come first
        // because SQLite matches table names without regard to case, so both spellings name the
        // same table.
        driver.execute(
          identifier = null,
          sql = """
          |DROP TABLE derivedTraitOperation
          """.trimMargin(),
          parameters = 0,
        )
        // Same as the drop above, for derivedTraitUnit. Its rows are discarded, and the drop must
        // come before the CREATE TABLE DerivedTraitUnit further down, which would otherwise
        // collide with it.
        driver.execute(
          identifier = null,
          sql = """
          |DROP TABLE derivedTraitUnit
          """.trimMargin(),
          parameters = 0,
        )
        // CHECK (id = 1) limits the table to one row. On an empty table, an insert that omits id
        // gets rowid 1; a second such insert would get 2 and fail the check. minimumVersion and
        // minimumRequiredVersion may be NULL.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE AppState(
          |id INTEGER PRIMARY KEY CHECK (id = 1),
          |isCapturingPicture INTEGER NOT NULL,
          |minimumVersion INTEGER,
          |minimumRequiredVersion INTEGER,
          |syncNeedsFileDownload INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Tenant's id is an INTEGER NOT NULL PRIMARY KEY, which is still the rowid alias. Apart
        // from expirationDate, every column is NOT NULL with no default, so an insert must supply
        // each flag.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Tenant(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |slug TEXT NOT NULL,
          |expirationDate TEXT,
          |isFreeTrial INTEGER NOT NULL,
          |sitesHaveLocation INTEGER NOT NULL,
          |isPasswordLoginEnabled INTEGER NOT NULL,
          |isSelectiveSyncEnabled INTEGER NOT NULL,
          |isCountryAndRegionMandatoryForSites INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // No key, so the table does not reject duplicate (tenantId, feature) rows. The reference
        // to Tenant(id) is checked only while foreign key enforcement is on.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE TenantFeature(
          |tenantId INTEGER NOT NULL REFERENCES Tenant(id),
          |feature TEXT NOT NULL,
          |isEnabled INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // A TEXT primary key is not a rowid alias, so each row needs an explicit id. Every column
        // here is required.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Feedback(
          |id TEXT NOT NULL PRIMARY KEY,
          |message TEXT NOT NULL,
          |userEmail TEXT NOT NULL,
          |state TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Partner, Customer and UnitSystem share this shape: an integer id and a required name.
        // Site's nullable partnerId points at Partner rows.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Partner(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Same shape as Partner. Besides Site, TrialCustomer references it through a unique
        // (trialId, customerId) pair.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Customer(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Created before Unit and Trial, which both reference it. SQLite does not check that a
        // referenced table exists when a CREATE TABLE runs.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE UnitSystem(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // conversionOffset defaults to 0.0 and isDeleted to 0, so an insert may omit them.
        // conversionFactor has no default and must be given, and unitSystemId is required.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Unit(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |description TEXT NOT NULL,
          |unitCategory TEXT NOT NULL,
          |conversionFactor REAL NOT NULL,
          |conversionOffset REAL NOT NULL DEFAULT 0.0,
          |isDeleted INTEGER NOT NULL DEFAULT 0,
          |unitSystemId INTEGER NOT NULL REFERENCES UnitSystem(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // The id is TEXT and has to be supplied. email is required, and name may be NULL.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE User(
          |id TEXT NOT NULL PRIMARY KEY,
          |name TEXT,
          |email TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Besides id, only name and isSelectedForSync are required. Crop, type, planting date and
        // version may all be NULL.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE TrialIndex(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |cropName TEXT,
          |cropId TEXT,
          |description TEXT,
          |type TEXT,
          |scheduledPlantingDate TEXT,
          |version TEXT,
          |isSelectedForSync INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // The composite key (trialId, id) lets the same site id appear once per trial. Example:
        // site 'A' may exist under trials 1 and 2, but a second 'A' under trial 1 is rejected.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE SiteIndex(
          |id TEXT NOT NULL,
          |name TEXT NOT NULL,
          |customer TEXT,
          |partner TEXT,
          |customerId INTEGER,
          |partnerId INTEGER,
          |trialId INTEGER NOT NULL REFERENCES TrialIndex(id),
          |PRIMARY KEY (trialId, id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // A named list of choices. AttributeChoice rows and AttributeMeta.choiceListId point at
        // it.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE AttributeChoiceList(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Each choice belongs to exactly one list through its required choiceListId.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE AttributeChoice(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |choiceListId INTEGER NOT NULL REFERENCES AttributeChoiceList(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // slug may be NULL, and isDate is a required flag. DimensionMeta is referenced by
        // AttributeMeta, Dimension, DatasetDimensionMeta and BrameTor.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE DimensionMeta(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |slug TEXT,
          |isDate INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // choiceListId is the only nullable reference, and dimensionMetaId is required.
        // internalOrder is a required INTEGER with no uniqueness constraint.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE AttributeMeta(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |code TEXT NOT NULL,
          |internalOrder INTEGER NOT NULL,
          |type TEXT NOT NULL,
          |dimensionMetaId INTEGER NOT NULL REFERENCES DimensionMeta(id),
          |choiceListId INTEGER REFERENCES AttributeChoiceList(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // The id is TEXT, so callers supply it. Only anonymizedCode is optional, and every
        // dimension belongs to one DimensionMeta.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Dimension(
          |id TEXT NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |anonymizedCode TEXT,
          |state TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |dimensionMetaId INTEGER NOT NULL REFERENCES DimensionMeta(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // No key, so one dimension may hold several rows for the same attribute meta. value is the
        // only nullable column.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE DimensionAttribute(
          |value TEXT,
          |type TEXT NOT NULL,
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id),
          |attributeMetaId INTEGER NOT NULL REFERENCES AttributeMeta(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // UNIQUE(varietyId, cropId) rejects a repeated pair. Both columns point at Dimension rows.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE CropVariety(
          |varietyId TEXT NOT NULL REFERENCES Dimension(id),
          |cropId TEXT NOT NULL REFERENCES Dimension(id),
          |UNIQUE(varietyId, cropId)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Most settings are required. The plot geometry columns, scheduledPlantingDate, version,
        // permissionHash and the five Dimension references may be NULL. Block 6 later overwrites
        // version on every row.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Trial(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |description TEXT NOT NULL,
          |code TEXT NOT NULL,
          |plants INTEGER,
          |spaceBetweenRows INTEGER,
          |spaceInsideRows INTEGER,
          |squareMetersPerPlot REAL,
          |rowsPerPlot INTEGER,
          |plotLength REAL,
          |plotWidth REAL,
          |plotDesign TEXT NOT NULL,
          |border TEXT NOT NULL,
          |scheduledPlantingDate TEXT,
          |fieldSelection TEXT NOT NULL,
          |walkOrder TEXT NOT NULL,
          |startingCorner TEXT NOT NULL,
          |requiredLocationAccuracy INTEGER NOT NULL,
          |disablePicturesFromGallery INTEGER NOT NULL,
          |warnLocationAccuracy INTEGER NOT NULL,
          |customPlotNumbers INTEGER NOT NULL,
          |allowCreateDimension INTEGER NOT NULL,
          |shouldEnforceReasonForEditingObservations INTEGER NOT NULL,
          |showWarningForMissingRequiredMeasurements INTEGER NOT NULL,
          |canEdit INTEGER NOT NULL,
          |state TEXT NOT NULL,
          |version TEXT,
          |permissionHash TEXT,
          |enableBidirectionalSync INTEGER NOT NULL,
          |stageId TEXT REFERENCES Dimension(id),
          |cropId TEXT REFERENCES Dimension(id),
          |cultivationTypeId TEXT REFERENCES Dimension(id),
          |fieldPreparationTypeId TEXT REFERENCES Dimension(id),
          |irrigationTypeId TEXT REFERENCES Dimension(id),
          |unitSystemId INTEGER NOT NULL REFERENCES UnitSystem(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Through the unique pair, a trial links to a given dimension at most once.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE TrialCustomerDimension(
          |trialId INTEGER NOT NULL REFERENCES Trial(id),
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id),
          |UNIQUE(trialId, dimensionId)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // `order` is quoted because ORDER is an SQL keyword, and the same quoting appears in every
        // table with such a column. Each dataset belongs to one trial.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Dataset(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |code TEXT NOT NULL,
          |imageResolutionHeight INTEGER NOT NULL,
          |imageResolutionWidth INTEGER NOT NULL,
          |`order` INTEGER NOT NULL,
          |shouldSkipDimensionSelection INTEGER NOT NULL,
          |shouldForceSiteSelection INTEGER NOT NULL,
          |canAddFact INTEGER NOT NULL,
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // shouldAllowCreation defaults to 0 and is the only column with a default. Each row joins
        // one dataset to one DimensionMeta, and the composite index near the end of this block
        // covers that pair.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE DatasetDimensionMeta(
          |id INTEGER NOT NULL PRIMARY KEY,
          |`order` INTEGER NOT NULL,
          |internalOrder INTEGER NOT NULL,
          |visibility TEXT NOT NULL,
          |isRequired INTEGER NOT NULL,
          |shouldBeUsedForPlot INTEGER NOT NULL,
          |shouldAllowCreation INTEGER NOT NULL DEFAULT 0,
          |datasetId INTEGER NOT NULL REFERENCES Dataset(id),
          |dimensionMetaId INTEGER NOT NULL REFERENCES DimensionMeta(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // AUTOINCREMENT makes SQLite hand out ever larger ids and never reuse one freed by a
        // delete. TreatmentFactor.factorId stores these ids.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE DatasetDimensionMetaLimit(
          |id INTEGER PRIMARY KEY AUTOINCREMENT,
          |nameOverride TEXT,
          |isOptional INTEGER NOT NULL,
          |datasetDimensionMetaId INTEGER NOT NULL REFERENCES DatasetDimensionMeta(id),
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // The id is TEXT, so callers supply it. isControl and isDisabled are required flags, and
        // each treatment belongs to one trial.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Treatment(
          |id TEXT NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |`order` INTEGER NOT NULL,
          |isControl INTEGER NOT NULL,
          |isDisabled INTEGER NOT NULL,
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Through the unique pair, a treatment lists each factor at most once.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE TreatmentFactor(
          |treatmentId TEXT NOT NULL REFERENCES Treatment(id),
          |factorId INTEGER NOT NULL REFERENCES DatasetDimensionMetaLimit(id),
          |UNIQUE(treatmentId, factorId)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Through the unique pair, a customer is linked to a trial at most once.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE TrialCustomer(
          |trialId INTEGER NOT NULL REFERENCES Trial(id),
          |customerId INTEGER NOT NULL REFERENCES Customer(id),
          |UNIQUE(trialId, customerId)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Each document needs a MIME type, a stored file name and the user's file name, and
        // belongs to one trial.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE TrialDocument(
          |id INTEGER NOT NULL PRIMARY KEY,
          |mimeType TEXT NOT NULL,
          |fileName TEXT NOT NULL,
          |userFileName TEXT NOT NULL,
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // MeasurementChoice rows and BrameTor.measurementTypeId point here. isRating is a required
        // flag.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE MeasurementType(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |isRating INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // value is a required REAL, while fileName and fileUrl are optional. Block 8 adds
        // isDeleted with default 0.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE MeasurementChoice(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |value REAL NOT NULL,
          |fileName TEXT,
          |fileUrl TEXT,
          |measurementTypeId INTEGER NOT NULL REFERENCES MeasurementType(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Block 6 adds enabledFeatures to this table, and block 9 replaces it with a copy made
        // from the columns listed here. Only unitId uses ON DELETE SET NULL; the other references
        // have no action clause.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE BrameTor(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |code TEXT NOT NULL,
          |`order` INTEGER NOT NULL,
          |internalOrder INTEGER NOT NULL,
          |type TEXT NOT NULL,
          |isRequired INTEGER NOT NULL,
          |numberMinValue REAL,
          |numberMaxValue REAL,
          |dateMinValue TEXT,
          |dateMaxValue TEXT,
          |precisionDigits INTEGER,
          |precisionDecimals INTEGER,
          |helpText TEXT,
          |shouldBeUsedForPlantingDate INTEGER NOT NULL,
          |isLocationPrecisionCheckDisabled INTEGER NOT NULL,
          |shouldAutoFill INTEGER NOT NULL,
          |shouldAllowCreatingDimension INTEGER NOT NULL,
          |isDerived INTEGER NOT NULL,
          |shouldBeCalculated INTEGER NOT NULL,
          |datasetId INTEGER NOT NULL REFERENCES Dataset(id),
          |measurementTypeId INTEGER REFERENCES MeasurementType(id),
          |unitId INTEGER REFERENCES Unit(id) ON DELETE SET NULL,
          |dimensionMetaId INTEGER REFERENCES DimensionMeta(id),
          |datasetDimensionMetaId INTEGER REFERENCES DatasetDimensionMeta(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Rows have no key. Duplicate (brameTorId, dimensionId) pairs are not rejected by
        // the database, and `order` sets their sequence.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE BrameTorLimit(
          |`order` INTEGER NOT NULL,
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Rows have no key, so nothing at the database level prevents repeated (brameTorId,
        // dimensionId) pairs.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE TrialLimit(
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |dimensionId TEXT NOT NULL REFERENCES Dimension(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Every column is required, and each picture belongs to one BrameTor.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE BrameTorPicture(
          |id INTEGER NOT NULL PRIMARY KEY,
          |description TEXT NOT NULL,
          |fileName TEXT NOT NULL,
          |fileUrl TEXT NOT NULL,
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // minVisitsCount defaults to 1 and shouldShowDatePopup to 1. maxVisitsCount may be NULL.
        // baseDateId optionally points at a BrameTor.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE ScheduledVisit(
          |id INTEGER NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |code TEXT NOT NULL,
          |`order` INTEGER NOT NULL,
          |daysAfterPlanting INTEGER,
          |daysOffset INTEGER,
          |minVisitsCount INTEGER NOT NULL DEFAULT 1,
          |maxVisitsCount INTEGER,
          |shouldShowDatePopup INTEGER NOT NULL DEFAULT 1,
          |baseDateId INTEGER REFERENCES BrameTor(id),
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Each row pairs one scheduled visit with one BrameTor. Nothing but the id key stops the
        // same pair from being stored twice.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE ScheduledVisitObservation(
          |id INTEGER NOT NULL PRIMARY KEY,
          |scheduledVisitId INTEGER NOT NULL REFERENCES ScheduledVisit(id),
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // dimensionId is both the key and a reference, so a Site row extends exactly one Dimension
        // row. While foreign key enforcement is on, the three optional references use ON DELETE
        // SET NULL. sourceSiteId points at another Dimension.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Site(
          |dimensionId TEXT NOT NULL PRIMARY KEY REFERENCES Dimension(id),
          |latitude REAL,
          |longitude REAL,
          |partnerId INTEGER REFERENCES Partner(id) ON DELETE SET NULL,
          |customerId INTEGER REFERENCES Customer(id) ON DELETE SET NULL,
          |countryId INTEGER REFERENCES Country(id) ON DELETE SET NULL,
          |sourceSiteId TEXT REFERENCES Dimension(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // No REFERENCES clauses here. scheduledVisitId is required but not declared as a
        // reference, and siteId may be NULL.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Visit(
          |id TEXT NOT NULL PRIMARY KEY,
          |date TEXT,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |state TEXT NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isCompleted INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |scheduledVisitId INTEGER NOT NULL,
          |siteId TEXT
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Repeats Visit's columns and adds version and sourceId, both required. Like Visit, it
        // declares no references.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE VisitLog(
          |id TEXT NOT NULL PRIMARY KEY,
          |date TEXT,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |state TEXT NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isCompleted INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |version INTEGER NOT NULL,
          |scheduledVisitId INTEGER NOT NULL,
          |siteId TEXT,
          |sourceId TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // The trial is required. The scheduled visit is optional, and so is the site, which
        // references Site(dimensionId).
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE StaffPermission(
          |id INTEGER NOT NULL PRIMARY KEY,
          |trialId INTEGER NOT NULL REFERENCES Trial(id),
          |scheduledVisitId INTEGER REFERENCES ScheduledVisit(id),
          |siteId TEXT REFERENCES Site(dimensionId)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // targetMeasurementValue is NOT NULL here. Block 9 rebuilds the table with that column
        // nullable and adds analysisActionType, model and prompt.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE TraitAction(
          |id INTEGER NOT NULL PRIMARY KEY,
          |type TEXT NOT NULL,
          |trigger TEXT NOT NULL,
          |targetMeasurementValue TEXT NOT NULL,
          |soundName TEXT,
          |sourceBrameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |targetBrameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Values sit in fixed slots. There are 64 dimension columns, dim_0 to dim_63, and four
        // parallel groups of 80 measurement columns: mes_N, mes_unit_N, mes_file_url_N and
        // mes_uploaded_N, for N from 0 to 79. Block 6's CASE list and its BETWEEN 0 AND 79 cover
        // exactly these 80 mes columns. No column here declares a reference.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Fact(
          |id TEXT NOT NULL PRIMARY KEY,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |latitude REAL,
          |longitude REAL,
          |altitude REAL,
          |horizontalAccuracy REAL,
          |verticalAccuracy REAL,
          |locationValidUntil TEXT,
          |updatedAttributes TEXT,
          |state TEXT NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isInvalid INTEGER NOT NULL,
          |isOptional INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |dim_0 TEXT,
          |dim_1 TEXT,
          |dim_2 TEXT,
          |dim_3 TEXT,
          |dim_4 TEXT,
          |dim_5 TEXT,
          |dim_6 TEXT,
          |dim_7 TEXT,
          |dim_8 TEXT,
          |dim_9 TEXT,
          |dim_10 TEXT,
          |dim_11 TEXT,
          |dim_12 TEXT,
          |dim_13 TEXT,
          |dim_14 TEXT,
          |dim_15 TEXT,
          |dim_16 TEXT,
          |dim_17 TEXT,
          |dim_18 TEXT,
          |dim_19 TEXT,
          |dim_20 TEXT,
          |dim_21 TEXT,
          |dim_22 TEXT,
          |dim_23 TEXT,
          |dim_24 TEXT,
          |dim_25 TEXT,
          |dim_26 TEXT,
          |dim_27 TEXT,
          |dim_28 TEXT,
          |dim_29 TEXT,
          |dim_30 TEXT,
          |dim_31 TEXT,
          |dim_32 TEXT,
          |dim_33 TEXT,
          |dim_34 TEXT,
          |dim_35 TEXT,
          |dim_36 TEXT,
          |dim_37 TEXT,
          |dim_38 TEXT,
          |dim_39 TEXT,
          |dim_40 TEXT,
          |dim_41 TEXT,
          |dim_42 TEXT,
          |dim_43 TEXT,
          |dim_44 TEXT,
          |dim_45 TEXT,
          |dim_46 TEXT,
          |dim_47 TEXT,
          |dim_48 TEXT,
          |dim_49 TEXT,
          |dim_50 TEXT,
          |dim_51 TEXT,
          |dim_52 TEXT,
          |dim_53 TEXT,
          |dim_54 TEXT,
          |dim_55 TEXT,
          |dim_56 TEXT,
          |dim_57 TEXT,
          |dim_58 TEXT,
          |dim_59 TEXT,
          |dim_60 TEXT,
          |dim_61 TEXT,
          |dim_62 TEXT,
          |dim_63 TEXT,
          |mes_0 TEXT,
          |mes_1 TEXT,
          |mes_2 TEXT,
          |mes_3 TEXT,
          |mes_4 TEXT,
          |mes_5 TEXT,
          |mes_6 TEXT,
          |mes_7 TEXT,
          |mes_8 TEXT,
          |mes_9 TEXT,
          |mes_10 TEXT,
          |mes_11 TEXT,
          |mes_12 TEXT,
          |mes_13 TEXT,
          |mes_14 TEXT,
          |mes_15 TEXT,
          |mes_16 TEXT,
          |mes_17 TEXT,
          |mes_18 TEXT,
          |mes_19 TEXT,
          |mes_20 TEXT,
          |mes_21 TEXT,
          |mes_22 TEXT,
          |mes_23 TEXT,
          |mes_24 TEXT,
          |mes_25 TEXT,
          |mes_26 TEXT,
          |mes_27 TEXT,
          |mes_28 TEXT,
          |mes_29 TEXT,
          |mes_30 TEXT,
          |mes_31 TEXT,
          |mes_32 TEXT,
          |mes_33 TEXT,
          |mes_34 TEXT,
          |mes_35 TEXT,
          |mes_36 TEXT,
          |mes_37 TEXT,
          |mes_38 TEXT,
          |mes_39 TEXT,
          |mes_40 TEXT,
          |mes_41 TEXT,
          |mes_42 TEXT,
          |mes_43 TEXT,
          |mes_44 TEXT,
          |mes_45 TEXT,
          |mes_46 TEXT,
          |mes_47 TEXT,
          |mes_48 TEXT,
          |mes_49 TEXT,
          |mes_50 TEXT,
          |mes_51 TEXT,
          |mes_52 TEXT,
          |mes_53 TEXT,
          |mes_54 TEXT,
          |mes_55 TEXT,
          |mes_56 TEXT,
          |mes_57 TEXT,
          |mes_58 TEXT,
          |mes_59 TEXT,
          |mes_60 TEXT,
          |mes_61 TEXT,
          |mes_62 TEXT,
          |mes_63 TEXT,
          |mes_64 TEXT,
          |mes_65 TEXT,
          |mes_66 TEXT,
          |mes_67 TEXT,
          |mes_68 TEXT,
          |mes_69 TEXT,
          |mes_70 TEXT,
          |mes_71 TEXT,
          |mes_72 TEXT,
          |mes_73 TEXT,
          |mes_74 TEXT,
          |mes_75 TEXT,
          |mes_76 TEXT,
          |mes_77 TEXT,
          |mes_78 TEXT,
          |mes_79 TEXT,
          |mes_unit_0 INTEGER,
          |mes_unit_1 INTEGER,
          |mes_unit_2 INTEGER,
          |mes_unit_3 INTEGER,
          |mes_unit_4 INTEGER,
          |mes_unit_5 INTEGER,
          |mes_unit_6 INTEGER,
          |mes_unit_7 INTEGER,
          |mes_unit_8 INTEGER,
          |mes_unit_9 INTEGER,
          |mes_unit_10 INTEGER,
          |mes_unit_11 INTEGER,
          |mes_unit_12 INTEGER,
          |mes_unit_13 INTEGER,
          |mes_unit_14 INTEGER,
          |mes_unit_15 INTEGER,
          |mes_unit_16 INTEGER,
          |mes_unit_17 INTEGER,
          |mes_unit_18 INTEGER,
          |mes_unit_19 INTEGER,
          |mes_unit_20 INTEGER,
          |mes_unit_21 INTEGER,
          |mes_unit_22 INTEGER,
          |mes_unit_23 INTEGER,
          |mes_unit_24 INTEGER,
          |mes_unit_25 INTEGER,
          |mes_unit_26 INTEGER,
          |mes_unit_27 INTEGER,
          |mes_unit_28 INTEGER,
          |mes_unit_29 INTEGER,
          |mes_unit_30 INTEGER,
          |mes_unit_31 INTEGER,
          |mes_unit_32 INTEGER,
          |mes_unit_33 INTEGER,
          |mes_unit_34 INTEGER,
          |mes_unit_35 INTEGER,
          |mes_unit_36 INTEGER,
          |mes_unit_37 INTEGER,
          |mes_unit_38 INTEGER,
          |mes_unit_39 INTEGER,
          |mes_unit_40 INTEGER,
          |mes_unit_41 INTEGER,
          |mes_unit_42 INTEGER,
          |mes_unit_43 INTEGER,
          |mes_unit_44 INTEGER,
          |mes_unit_45 INTEGER,
          |mes_unit_46 INTEGER,
          |mes_unit_47 INTEGER,
          |mes_unit_48 INTEGER,
          |mes_unit_49 INTEGER,
          |mes_unit_50 INTEGER,
          |mes_unit_51 INTEGER,
          |mes_unit_52 INTEGER,
          |mes_unit_53 INTEGER,
          |mes_unit_54 INTEGER,
          |mes_unit_55 INTEGER,
          |mes_unit_56 INTEGER,
          |mes_unit_57 INTEGER,
          |mes_unit_58 INTEGER,
          |mes_unit_59 INTEGER,
          |mes_unit_60 INTEGER,
          |mes_unit_61 INTEGER,
          |mes_unit_62 INTEGER,
          |mes_unit_63 INTEGER,
          |mes_unit_64 INTEGER,
          |mes_unit_65 INTEGER,
          |mes_unit_66 INTEGER,
          |mes_unit_67 INTEGER,
          |mes_unit_68 INTEGER,
          |mes_unit_69 INTEGER,
          |mes_unit_70 INTEGER,
          |mes_unit_71 INTEGER,
          |mes_unit_72 INTEGER,
          |mes_unit_73 INTEGER,
          |mes_unit_74 INTEGER,
          |mes_unit_75 INTEGER,
          |mes_unit_76 INTEGER,
          |mes_unit_77 INTEGER,
          |mes_unit_78 INTEGER,
          |mes_unit_79 INTEGER,
          |mes_file_url_0 TEXT,
          |mes_file_url_1 TEXT,
          |mes_file_url_2 TEXT,
          |mes_file_url_3 TEXT,
          |mes_file_url_4 TEXT,
          |mes_file_url_5 TEXT,
          |mes_file_url_6 TEXT,
          |mes_file_url_7 TEXT,
          |mes_file_url_8 TEXT,
          |mes_file_url_9 TEXT,
          |mes_file_url_10 TEXT,
          |mes_file_url_11 TEXT,
          |mes_file_url_12 TEXT,
          |mes_file_url_13 TEXT,
          |mes_file_url_14 TEXT,
          |mes_file_url_15 TEXT,
          |mes_file_url_16 TEXT,
          |mes_file_url_17 TEXT,
          |mes_file_url_18 TEXT,
          |mes_file_url_19 TEXT,
          |mes_file_url_20 TEXT,
          |mes_file_url_21 TEXT,
          |mes_file_url_22 TEXT,
          |mes_file_url_23 TEXT,
          |mes_file_url_24 TEXT,
          |mes_file_url_25 TEXT,
          |mes_file_url_26 TEXT,
          |mes_file_url_27 TEXT,
          |mes_file_url_28 TEXT,
          |mes_file_url_29 TEXT,
          |mes_file_url_30 TEXT,
          |mes_file_url_31 TEXT,
          |mes_file_url_32 TEXT,
          |mes_file_url_33 TEXT,
          |mes_file_url_34 TEXT,
          |mes_file_url_35 TEXT,
          |mes_file_url_36 TEXT,
          |mes_file_url_37 TEXT,
          |mes_file_url_38 TEXT,
          |mes_file_url_39 TEXT,
          |mes_file_url_40 TEXT,
          |mes_file_url_41 TEXT,
          |mes_file_url_42 TEXT,
          |mes_file_url_43 TEXT,
          |mes_file_url_44 TEXT,
          |mes_file_url_45 TEXT,
          |mes_file_url_46 TEXT,
          |mes_file_url_47 TEXT,
          |mes_file_url_48 TEXT,
          |mes_file_url_49 TEXT,
          |mes_file_url_50 TEXT,
          |mes_file_url_51 TEXT,
          |mes_file_url_52 TEXT,
          |mes_file_url_53 TEXT,
          |mes_file_url_54 TEXT,
          |mes_file_url_55 TEXT,
          |mes_file_url_56 TEXT,
          |mes_file_url_57 TEXT,
          |mes_file_url_58 TEXT,
          |mes_file_url_59 TEXT,
          |mes_file_url_60 TEXT,
          |mes_file_url_61 TEXT,
          |mes_file_url_62 TEXT,
          |mes_file_url_63 TEXT,
          |mes_file_url_64 TEXT,
          |mes_file_url_65 TEXT,
          |mes_file_url_66 TEXT,
          |mes_file_url_67 TEXT,
          |mes_file_url_68 TEXT,
          |mes_file_url_69 TEXT,
          |mes_file_url_70 TEXT,
          |mes_file_url_71 TEXT,
          |mes_file_url_72 TEXT,
          |mes_file_url_73 TEXT,
          |mes_file_url_74 TEXT,
          |mes_file_url_75 TEXT,
          |mes_file_url_76 TEXT,
          |mes_file_url_77 TEXT,
          |mes_file_url_78 TEXT,
          |mes_file_url_79 TEXT,
          |mes_uploaded_0 INTEGER,
          |mes_uploaded_1 INTEGER,
          |mes_uploaded_2 INTEGER,
          |mes_uploaded_3 INTEGER,
          |mes_uploaded_4 INTEGER,
          |mes_uploaded_5 INTEGER,
          |mes_uploaded_6 INTEGER,
          |mes_uploaded_7 INTEGER,
          |mes_uploaded_8 INTEGER,
          |mes_uploaded_9 INTEGER,
          |mes_uploaded_10 INTEGER,
          |mes_uploaded_11 INTEGER,
          |mes_uploaded_12 INTEGER,
          |mes_uploaded_13 INTEGER,
          |mes_uploaded_14 INTEGER,
          |mes_uploaded_15 INTEGER,
          |mes_uploaded_16 INTEGER,
          |mes_uploaded_17 INTEGER,
          |mes_uploaded_18 INTEGER,
          |mes_uploaded_19 INTEGER,
          |mes_uploaded_20 INTEGER,
          |mes_uploaded_21 INTEGER,
          |mes_uploaded_22 INTEGER,
          |mes_uploaded_23 INTEGER,
          |mes_uploaded_24 INTEGER,
          |mes_uploaded_25 INTEGER,
          |mes_uploaded_26 INTEGER,
          |mes_uploaded_27 INTEGER,
          |mes_uploaded_28 INTEGER,
          |mes_uploaded_29 INTEGER,
          |mes_uploaded_30 INTEGER,
          |mes_uploaded_31 INTEGER,
          |mes_uploaded_32 INTEGER,
          |mes_uploaded_33 INTEGER,
          |mes_uploaded_34 INTEGER,
          |mes_uploaded_35 INTEGER,
          |mes_uploaded_36 INTEGER,
          |mes_uploaded_37 INTEGER,
          |mes_uploaded_38 INTEGER,
          |mes_uploaded_39 INTEGER,
          |mes_uploaded_40 INTEGER,
          |mes_uploaded_41 INTEGER,
          |mes_uploaded_42 INTEGER,
          |mes_uploaded_43 INTEGER,
          |mes_uploaded_44 INTEGER,
          |mes_uploaded_45 INTEGER,
          |mes_uploaded_46 INTEGER,
          |mes_uploaded_47 INTEGER,
          |mes_uploaded_48 INTEGER,
          |mes_uploaded_49 INTEGER,
          |mes_uploaded_50 INTEGER,
          |mes_uploaded_51 INTEGER,
          |mes_uploaded_52 INTEGER,
          |mes_uploaded_53 INTEGER,
          |mes_uploaded_54 INTEGER,
          |mes_uploaded_55 INTEGER,
          |mes_uploaded_56 INTEGER,
          |mes_uploaded_57 INTEGER,
          |mes_uploaded_58 INTEGER,
          |mes_uploaded_59 INTEGER,
          |mes_uploaded_60 INTEGER,
          |mes_uploaded_61 INTEGER,
          |mes_uploaded_62 INTEGER,
          |mes_uploaded_63 INTEGER,
          |mes_uploaded_64 INTEGER,
          |mes_uploaded_65 INTEGER,
          |mes_uploaded_66 INTEGER,
          |mes_uploaded_67 INTEGER,
          |mes_uploaded_68 INTEGER,
          |mes_uploaded_69 INTEGER,
          |mes_uploaded_70 INTEGER,
          |mes_uploaded_71 INTEGER,
          |mes_uploaded_72 INTEGER,
          |mes_uploaded_73 INTEGER,
          |mes_uploaded_74 INTEGER,
          |mes_uploaded_75 INTEGER,
          |mes_uploaded_76 INTEGER,
          |mes_uploaded_77 INTEGER,
          |mes_uploaded_78 INTEGER,
          |mes_uploaded_79 INTEGER,
          |referenceDimensionId TEXT,
          |visitId TEXT,
          |treatmentId TEXT,
          |datasetId INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // FactLog keeps version, sourceId and visitId but none of Fact's slot columns. sourceId
        // references Fact(id), and measurement values go to FactLogMeasurement rows instead.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE FactLog(
          |id TEXT NOT NULL PRIMARY KEY,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |latitude REAL,
          |longitude REAL,
          |altitude REAL,
          |horizontalAccuracy REAL,
          |verticalAccuracy REAL,
          |locationValidUntil TEXT,
          |updatedAttributes TEXT,
          |state TEXT NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |version INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |sourceId TEXT NOT NULL REFERENCES Fact(id),
          |visitId TEXT,
          |datasetId INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Keyed by (factLogId, brameTorId), so a log row holds at most one value per
        // measurement meta. Block 6 relies on the type column to find picture values.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE FactLogMeasurement(
          |type TEXT NOT NULL,
          |`order` INTEGER NOT NULL,
          |value TEXT NOT NULL,
          |url TEXT,
          |factLogId TEXT NOT NULL REFERENCES FactLog(id),
          |brameTorId INTEGER NOT NULL,
          |unitId INTEGER,
          |PRIMARY KEY (factLogId, brameTorId)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // No references are declared. Every column is required, so each reason names a trial, a
        // BrameTor, a fact and a fact log.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE ChangeReasonLog(
          |id TEXT NOT NULL PRIMARY KEY,
          |reason TEXT NOT NULL,
          |state TEXT NOT NULL,
          |trialId INTEGER NOT NULL,
          |brameTorId INTEGER NOT NULL,
          |factId TEXT NOT NULL,
          |factLogId TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // filename, url and comment are optional, while isCreatedLocally, isDeleted and isUploaded
        // are required flags. Block 7 reads factId and state from this table.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Extra(
          |id TEXT NOT NULL PRIMARY KEY,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |latitude REAL,
          |longitude REAL,
          |altitude REAL,
          |horizontalAccuracy REAL,
          |verticalAccuracy REAL,
          |locationValidUntil TEXT,
          |updatedAttributes TEXT,
          |filename TEXT,
          |url TEXT,
          |comment TEXT,
          |state TEXT NOT NULL,
          |isCreatedLocally INTEGER NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isUploaded INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |referenceDimensionId TEXT,
          |visitId TEXT,
          |datasetId INTEGER NOT NULL,
          |brameTorId INTEGER,
          |factId TEXT
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // No key and no declared references. `order` sets each row's place among the rows of its
        // extra.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE ExtraDimension(
          |`order` INTEGER NOT NULL,
          |extraId TEXT NOT NULL,
          |dimensionId TEXT NOT NULL,
          |dimensionMetaId INTEGER NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Repeats Extra's columns except referenceDimensionId, and adds version and sourceId, both
        // required.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE ExtraLog(
          |id TEXT NOT NULL PRIMARY KEY,
          |timestamp TEXT NOT NULL,
          |createdTimestamp TEXT NOT NULL,
          |latitude REAL,
          |longitude REAL,
          |altitude REAL,
          |horizontalAccuracy REAL,
          |verticalAccuracy REAL,
          |locationValidUntil TEXT,
          |updatedAttributes TEXT,
          |filename TEXT,
          |url TEXT,
          |comment TEXT,
          |state TEXT NOT NULL,
          |isCreatedLocally INTEGER NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |isUploaded INTEGER NOT NULL,
          |version INTEGER NOT NULL,
          |historyId TEXT NOT NULL,
          |sourceId TEXT NOT NULL,
          |visitId TEXT,
          |datasetId INTEGER NOT NULL,
          |brameTorId INTEGER,
          |factId TEXT
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Has 64 dim slots like Fact, but here each one references Dimension. treatmentId, trialId
        // and datasetId are declared references, while referenceDimensionId is not. historyId and
        // timestamp may be NULL.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE Plot(
          |id TEXT NOT NULL PRIMARY KEY,
          |name TEXT NOT NULL,
          |number INTEGER NOT NULL,
          |length INTEGER NOT NULL,
          |columnPosition INTEGER,
          |rowPosition INTEGER,
          |state TEXT NOT NULL,
          |hasCustomName INTEGER NOT NULL,
          |isCustomerPlot INTEGER NOT NULL,
          |isDeleted INTEGER NOT NULL,
          |historyId TEXT,
          |timestamp TEXT,
          |dim_0 TEXT REFERENCES Dimension(id),
          |dim_1 TEXT REFERENCES Dimension(id),
          |dim_2 TEXT REFERENCES Dimension(id),
          |dim_3 TEXT REFERENCES Dimension(id),
          |dim_4 TEXT REFERENCES Dimension(id),
          |dim_5 TEXT REFERENCES Dimension(id),
          |dim_6 TEXT REFERENCES Dimension(id),
          |dim_7 TEXT REFERENCES Dimension(id),
          |dim_8 TEXT REFERENCES Dimension(id),
          |dim_9 TEXT REFERENCES Dimension(id),
          |dim_10 TEXT REFERENCES Dimension(id),
          |dim_11 TEXT REFERENCES Dimension(id),
          |dim_12 TEXT REFERENCES Dimension(id),
          |dim_13 TEXT REFERENCES Dimension(id),
          |dim_14 TEXT REFERENCES Dimension(id),
          |dim_15 TEXT REFERENCES Dimension(id),
          |dim_16 TEXT REFERENCES Dimension(id),
          |dim_17 TEXT REFERENCES Dimension(id),
          |dim_18 TEXT REFERENCES Dimension(id),
          |dim_19 TEXT REFERENCES Dimension(id),
          |dim_20 TEXT REFERENCES Dimension(id),
          |dim_21 TEXT REFERENCES Dimension(id),
          |dim_22 TEXT REFERENCES Dimension(id),
          |dim_23 TEXT REFERENCES Dimension(id),
          |dim_24 TEXT REFERENCES Dimension(id),
          |dim_25 TEXT REFERENCES Dimension(id),
          |dim_26 TEXT REFERENCES Dimension(id),
          |dim_27 TEXT REFERENCES Dimension(id),
          |dim_28 TEXT REFERENCES Dimension(id),
          |dim_29 TEXT REFERENCES Dimension(id),
          |dim_30 TEXT REFERENCES Dimension(id),
          |dim_31 TEXT REFERENCES Dimension(id),
          |dim_32 TEXT REFERENCES Dimension(id),
          |dim_33 TEXT REFERENCES Dimension(id),
          |dim_34 TEXT REFERENCES Dimension(id),
          |dim_35 TEXT REFERENCES Dimension(id),
          |dim_36 TEXT REFERENCES Dimension(id),
          |dim_37 TEXT REFERENCES Dimension(id),
          |dim_38 TEXT REFERENCES Dimension(id),
          |dim_39 TEXT REFERENCES Dimension(id),
          |dim_40 TEXT REFERENCES Dimension(id),
          |dim_41 TEXT REFERENCES Dimension(id),
          |dim_42 TEXT REFERENCES Dimension(id),
          |dim_43 TEXT REFERENCES Dimension(id),
          |dim_44 TEXT REFERENCES Dimension(id),
          |dim_45 TEXT REFERENCES Dimension(id),
          |dim_46 TEXT REFERENCES Dimension(id),
          |dim_47 TEXT REFERENCES Dimension(id),
          |dim_48 TEXT REFERENCES Dimension(id),
          |dim_49 TEXT REFERENCES Dimension(id),
          |dim_50 TEXT REFERENCES Dimension(id),
          |dim_51 TEXT REFERENCES Dimension(id),
          |dim_52 TEXT REFERENCES Dimension(id),
          |dim_53 TEXT REFERENCES Dimension(id),
          |dim_54 TEXT REFERENCES Dimension(id),
          |dim_55 TEXT REFERENCES Dimension(id),
          |dim_56 TEXT REFERENCES Dimension(id),
          |dim_57 TEXT REFERENCES Dimension(id),
          |dim_58 TEXT REFERENCES Dimension(id),
          |dim_59 TEXT REFERENCES Dimension(id),
          |dim_60 TEXT REFERENCES Dimension(id),
          |dim_61 TEXT REFERENCES Dimension(id),
          |dim_62 TEXT REFERENCES Dimension(id),
          |dim_63 TEXT REFERENCES Dimension(id),
          |referenceDimensionId TEXT,
          |treatmentId TEXT REFERENCES Treatment(id),
          |trialId INTEGER NOT NULL REFERENCES Trial(id),
          |datasetId INTEGER NOT NULL REFERENCES Dataset(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Replaces the version-1 table. id is now AUTOINCREMENT, brameTorId is an INTEGER
        // reference to BrameTor, scheduledVisitId is an optional reference to ScheduledVisit, and
        // there is a required columns field that has a default.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE DerivedTraitOperation (
          |id INTEGER PRIMARY KEY AUTOINCREMENT,
          |operation TEXT NOT NULL,
          |columns TEXT NOT NULL DEFAULT '',
          |type TEXT NOT NULL,
          |brameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |scheduledVisitId INTEGER DEFAULT NULL REFERENCES ScheduledVisit(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // The declared type Integer contains INT, so SQLite gives brameTorId integer affinity, and
        // unitLabel is now required. With no key, one BrameTor may have several rows.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE DerivedTraitUnit(
          |brameTorId Integer NOT NULL REFERENCES BrameTor(id),
          |unitLabel TEXT NOT NULL
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // The index statements use IF NOT EXISTS, so an existing index of the same name is left as
        // it is. Each still fails if its table is missing, so they must come after all the CREATE
        // TABLE statements.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_dimension_id ON Dimension(id)
          """.trimMargin(),
          parameters = 0,
        )
        // Serves lookups of dimensions by their DimensionMeta.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_dimension_dimensionMetaId ON Dimension(dimensionMetaId)
          """.trimMargin(),
          parameters = 0,
        )
        // A composite index with datasetId first. It serves filters on datasetId alone or on both
        // columns, but not on dimensionMetaId alone.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_datasetDimMeta_datasetId_dimMetaId ON DatasetDimensionMeta(datasetId, dimensionMetaId)
          """.trimMargin(),
          parameters = 0,
        )
        // Serves lookups of limit rows by their DatasetDimensionMeta.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_datasetDimMetaLimit_datasetDimMetaId ON DatasetDimensionMetaLimit(datasetDimensionMetaId)
          """.trimMargin(),
          parameters = 0,
        )
        // Puts dimensionId after datasetDimensionMetaId, so a lookup on both columns can be
        // answered from this index alone.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_datasetDimMetaLimit_datasetDimMetaId_dimensionId ON DatasetDimensionMetaLimit(datasetDimensionMetaId, dimensionId)
          """.trimMargin(),
          parameters = 0,
        )
        // Covers lookups of plots by id. The statements that follow index each Plot column used to
        // filter by trial, treatment, reference dimension, dataset and grid position.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_plot_id ON Plot(id)
          """.trimMargin(),
          parameters = 0,
        )
        // Serves filters on Plot.trialId, a required reference to Trial.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_plot_trialId ON Plot(trialId)
          """.trimMargin(),
          parameters = 0,
        )
        // treatmentId may be NULL, and NULL values are stored in the index like any other value.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_plot_treatmentId ON Plot(treatmentId)
          """.trimMargin(),
          parameters = 0,
        )
        // referenceDimensionId is indexed even though it is not declared as a reference.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_plot_referenceDimensionId ON Plot(referenceDimensionId)
          """.trimMargin(),
          parameters = 0,
        )
        // Serves filters on Plot.datasetId, a required reference to Dataset.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_plot_datasetId ON Plot(datasetId)
          """.trimMargin(),
          parameters = 0,
        )
        // rowPosition and columnPosition are nullable. Each gets its own index here, and the two
        // also get a combined one below.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_plot_rowPosition ON Plot(rowPosition)
          """.trimMargin(),
          parameters = 0,
        )
        // Serves filters on columnPosition alone, which the combined index below cannot serve,
        // because its first column is rowPosition.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_plot_columnPosition ON Plot(columnPosition)
          """.trimMargin(),
          parameters = 0,
        )
        // rowPosition first, then columnPosition. It serves lookups of a grid cell by both
        // coordinates, and filters on rowPosition alone.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_plot_row_col_pos ON Plot(rowPosition, columnPosition)
          """.trimMargin(),
          parameters = 0,
        )
        // Serves lookups of facts by id. It is the last index block 5 creates on a table other
        // than BrameTor and its limit tables.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_fact_id ON Fact(id)
          """.trimMargin(),
          parameters = 0,
        )
        // Serves lookups of Facts by dataset, the same column block 6 matches against
        // BrameTor.datasetId.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_fact_dataset_id ON Fact(datasetId)
          """.trimMargin(),
          parameters = 0,
        )
        // For every Fact row, block 6 looks up BrameTor by datasetId, and this index serves
        // those lookups. Block 9 drops the table and creates this index again.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_brameTor_datasetId ON BrameTor(datasetId)
          """.trimMargin(),
          parameters = 0,
        )
        // BrameTorLimit has no key, so this index is the only fast path from a meta to its
        // limit rows.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_brameTorLimit_brameTorId ON BrameTorLimit(brameTorId)
          """.trimMargin(),
          parameters = 0,
        )
        // TrialLimit has no key either, and this index covers lookups by brameTorId.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_trialLimit_brameTorId ON TrialLimit(brameTorId)
          """.trimMargin(),
          parameters = 0,
        )
      }
      // Block 6. In Fact, slot mes_N is read as belonging to the BrameTor of the same
      // dataset whose internalOrder is N. The slot is rewritten only when that meta has type
      // 'picture'. NULL stays NULL, and slots of other types keep their value. The outer WHERE
      // leaves out Facts whose dataset has no picture meta with internalOrder from 0 to 79, the
      // only slots that exist. Example: mes_3 = 'IMG_1.jpg' with a picture meta at internalOrder 3
      // becomes {"name":"IMG_1.jpg","url":null,"fgcc_manual":null,"fgcc_ai":null}. These rewrites
      // cannot be repeated, because a second pass would wrap the JSON again. They rely on the
      // guard running this block once per database.
      if (oldVersion <= 6 && newVersion > 6) {
        // Existing BrameTor rows get NULL in enabledFeatures, because the column has no
        // default.
        driver.execute(
          identifier = null,
          sql = """
          |ALTER TABLE BrameTor ADD COLUMN enabledFeatures TEXT
          """.trimMargin(),
          parameters = 0,
        )
        // Stored picture values become JSON objects that carry the file name.
        driver.execute(
          identifier = null,
          sql = """
          |UPDATE Fact
          |SET
          |  mes_0 = CASE
          |    WHEN mes_0 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 0
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_0 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_0
          |  END,
          |  mes_1 = CASE
          |    WHEN mes_1 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 1
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_1 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_1
          |  END,
          |  mes_2 = CASE
          |    WHEN mes_2 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 2
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_2 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_2
          |  END,
          |  mes_3 = CASE
          |    WHEN mes_3 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 3
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_3 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_3
          |  END,
          |  mes_4 = CASE
          |    WHEN mes_4 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 4
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_4 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_4
          |  END,
          |  mes_5 = CASE
          |    WHEN mes_5 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 5
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_5 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_5
          |  END,
          |  mes_6 = CASE
          |    WHEN mes_6 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 6
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_6 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_6
          |  END,
          |  mes_7 = CASE
          |    WHEN mes_7 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 7
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_7 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_7
          |  END,
          |  mes_8 = CASE
          |    WHEN mes_8 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 8
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_8 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_8
          |  END,
          |  mes_9 = CASE
          |    WHEN mes_9 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 9
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_9 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_9
          |  END,
          |  mes_10 = CASE
          |    WHEN mes_10 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 10
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_10 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_10
          |  END,
          |  mes_11 = CASE
          |    WHEN mes_11 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 11
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_11 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_11
          |  END,
          |  mes_12 = CASE
          |    WHEN mes_12 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 12
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_12 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_12
          |  END,
          |  mes_13 = CASE
          |    WHEN mes_13 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 13
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_13 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_13
          |  END,
          |  mes_14 = CASE
          |    WHEN mes_14 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 14
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_14 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_14
          |  END,
          |  mes_15 = CASE
          |    WHEN mes_15 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 15
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_15 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_15
          |  END,
          |  mes_16 = CASE
          |    WHEN mes_16 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 16
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_16 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_16
          |  END,
          |  mes_17 = CASE
          |    WHEN mes_17 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 17
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_17 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_17
          |  END,
          |  mes_18 = CASE
          |    WHEN mes_18 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 18
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_18 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_18
          |  END,
          |  mes_19 = CASE
          |    WHEN mes_19 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 19
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_19 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_19
          |  END,
          |  mes_20 = CASE
          |    WHEN mes_20 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 20
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_20 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_20
          |  END,
          |  mes_21 = CASE
          |    WHEN mes_21 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 21
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_21 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_21
          |  END,
          |  mes_22 = CASE
          |    WHEN mes_22 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 22
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_22 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_22
          |  END,
          |  mes_23 = CASE
          |    WHEN mes_23 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 23
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_23 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_23
          |  END,
          |  mes_24 = CASE
          |    WHEN mes_24 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 24
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_24 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_24
          |  END,
          |  mes_25 = CASE
          |    WHEN mes_25 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 25
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_25 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_25
          |  END,
          |  mes_26 = CASE
          |    WHEN mes_26 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 26
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_26 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_26
          |  END,
          |  mes_27 = CASE
          |    WHEN mes_27 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 27
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_27 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_27
          |  END,
          |  mes_28 = CASE
          |    WHEN mes_28 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 28
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_28 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_28
          |  END,
          |  mes_29 = CASE
          |    WHEN mes_29 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 29
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_29 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_29
          |  END,
          |  mes_30 = CASE
          |    WHEN mes_30 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 30
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_30 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_30
          |  END,
          |  mes_31 = CASE
          |    WHEN mes_31 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 31
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_31 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_31
          |  END,
          |  mes_32 = CASE
          |    WHEN mes_32 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 32
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_32 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_32
          |  END,
          |  mes_33 = CASE
          |    WHEN mes_33 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 33
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_33 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_33
          |  END,
          |  mes_34 = CASE
          |    WHEN mes_34 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 34
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_34 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_34
          |  END,
          |  mes_35 = CASE
          |    WHEN mes_35 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 35
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_35 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_35
          |  END,
          |  mes_36 = CASE
          |    WHEN mes_36 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 36
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_36 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_36
          |  END,
          |  mes_37 = CASE
          |    WHEN mes_37 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 37
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_37 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_37
          |  END,
          |  mes_38 = CASE
          |    WHEN mes_38 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 38
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_38 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_38
          |  END,
          |  mes_39 = CASE
          |    WHEN mes_39 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 39
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_39 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_39
          |  END,
          |  mes_40 = CASE
          |    WHEN mes_40 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 40
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_40 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_40
          |  END,
          |  mes_41 = CASE
          |    WHEN mes_41 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 41
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_41 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_41
          |  END,
          |  mes_42 = CASE
          |    WHEN mes_42 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 42
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_42 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_42
          |  END,
          |  mes_43 = CASE
          |    WHEN mes_43 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 43
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_43 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_43
          |  END,
          |  mes_44 = CASE
          |    WHEN mes_44 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 44
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_44 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_44
          |  END,
          |  mes_45 = CASE
          |    WHEN mes_45 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 45
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_45 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_45
          |  END,
          |  mes_46 = CASE
          |    WHEN mes_46 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 46
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_46 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_46
          |  END,
          |  mes_47 = CASE
          |    WHEN mes_47 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 47
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_47 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_47
          |  END,
          |  mes_48 = CASE
          |    WHEN mes_48 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 48
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_48 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_48
          |  END,
          |  mes_49 = CASE
          |    WHEN mes_49 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 49
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_49 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_49
          |  END,
          |  mes_50 = CASE
          |    WHEN mes_50 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 50
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_50 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_50
          |  END,
          |  mes_51 = CASE
          |    WHEN mes_51 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 51
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_51 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_51
          |  END,
          |  mes_52 = CASE
          |    WHEN mes_52 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 52
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_52 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_52
          |  END,
          |  mes_53 = CASE
          |    WHEN mes_53 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 53
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_53 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_53
          |  END,
          |  mes_54 = CASE
          |    WHEN mes_54 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 54
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_54 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_54
          |  END,
          |  mes_55 = CASE
          |    WHEN mes_55 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 55
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_55 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_55
          |  END,
          |  mes_56 = CASE
          |    WHEN mes_56 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 56
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_56 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_56
          |  END,
          |  mes_57 = CASE
          |    WHEN mes_57 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 57
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_57 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_57
          |  END,
          |  mes_58 = CASE
          |    WHEN mes_58 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 58
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_58 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_58
          |  END,
          |  mes_59 = CASE
          |    WHEN mes_59 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 59
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_59 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_59
          |  END,
          |  mes_60 = CASE
          |    WHEN mes_60 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 60
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_60 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_60
          |  END,
          |  mes_61 = CASE
          |    WHEN mes_61 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 61
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_61 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_61
          |  END,
          |  mes_62 = CASE
          |    WHEN mes_62 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 62
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_62 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_62
          |  END,
          |  mes_63 = CASE
          |    WHEN mes_63 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 63
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_63 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_63
          |  END,
          |  mes_64 = CASE
          |    WHEN mes_64 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 64
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_64 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_64
          |  END,
          |  mes_65 = CASE
          |    WHEN mes_65 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 65
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_65 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_65
          |  END,
          |  mes_66 = CASE
          |    WHEN mes_66 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 66
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_66 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_66
          |  END,
          |  mes_67 = CASE
          |    WHEN mes_67 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 67
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_67 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_67
          |  END,
          |  mes_68 = CASE
          |    WHEN mes_68 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 68
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_68 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_68
          |  END,
          |  mes_69 = CASE
          |    WHEN mes_69 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 69
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_69 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_69
          |  END,
          |  mes_70 = CASE
          |    WHEN mes_70 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 70
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_70 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_70
          |  END,
          |  mes_71 = CASE
          |    WHEN mes_71 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 71
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_71 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_71
          |  END,
          |  mes_72 = CASE
          |    WHEN mes_72 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 72
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_72 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_72
          |  END,
          |  mes_73 = CASE
          |    WHEN mes_73 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 73
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_73 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_73
          |  END,
          |  mes_74 = CASE
          |    WHEN mes_74 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 74
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_74 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_74
          |  END,
          |  mes_75 = CASE
          |    WHEN mes_75 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 75
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_75 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_75
          |  END,
          |  mes_76 = CASE
          |    WHEN mes_76 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 76
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_76 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_76
          |  END,
          |  mes_77 = CASE
          |    WHEN mes_77 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 77
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_77 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_77
          |  END,
          |  mes_78 = CASE
          |    WHEN mes_78 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 78
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_78 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_78
          |  END,
          |  mes_79 = CASE
          |    WHEN mes_79 IS NULL THEN NULL
          |    WHEN EXISTS (
          |      SELECT 1 FROM BrameTor mm
          |      WHERE mm.datasetId = Fact.datasetId
          |      AND mm.internalOrder = 79
          |      AND mm.type = 'picture'
          |    ) THEN '{"name":"' || mes_79 || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |    ELSE mes_79
          |  END
          |WHERE EXISTS (
          |  SELECT 1 FROM BrameTor mm
          |  WHERE mm.datasetId = Fact.datasetId
          |  AND mm.type = 'picture'
          |  AND mm.internalOrder BETWEEN 0 AND 79
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // FactLogMeasurement has its own type column, so picture rows are found directly instead
        // of through BrameTor. The wrapping is the same as in the Fact rewrite above. Rows
        // of any other type are left as they are.
        driver.execute(
          identifier = null,
          sql = """
          |UPDATE FactLogMeasurement
          |SET value = '{"name":"' || value || '","url":null,"fgcc_manual":null,"fgcc_ai":null}'
          |WHERE type = 'picture'
          |AND value IS NOT NULL
          """.trimMargin(),
          parameters = 0,
        )
        // No WHERE clause, so every Trial row gets the same fixed string in version, replacing
        // each trial's own value, NULL included. It runs after this block's Fact and
        // FactLogMeasurement rewrites.
        driver.execute(
          identifier = null,
          sql = """
          |UPDATE Trial
          |SET version = 'ca08f45f-e858-4e2f-b37a-8ceb396ab758'
          """.trimMargin(),
          parameters = 0,
        )
      }
      // Block 7 changes data only; it creates and alters no table.
      if (oldVersion <= 7 && newVersion > 7) {
        // A Fact in state 'synced' goes back to 'draft' when at least one Extra with that fact's
        // id in factId has a state other than 'synced'. Example: a synced fact with one synced
        // Extra and one draft Extra becomes 'draft'. A synced fact whose Extras are all synced, or
        // which has none, stays as it is. Facts in other states are not touched, and a second run
        // changes nothing more.
        driver.execute(
          identifier = null,
          sql = """
          |UPDATE Fact
          |SET
          |	state = 'draft'
          |WHERE
          |	Fact.state = 'synced'
          |	AND EXISTS (
          |		SELECT
          |			1
          |		FROM
          |			Extra
          |		WHERE
          |			Extra.factId = Fact.id
          |			AND Extra.state != 'synced'
          |	)
          """.trimMargin(),
          parameters = 0,
        )
      }
      // Block 8 only adds a column to MeasurementChoice.
      if (oldVersion <= 8 && newVersion > 8) {
        // The column is nullable with DEFAULT 0, so existing rows read 0 after the ALTER. Later
        // inserts that omit the column also get 0.
        driver.execute(
          identifier = null,
          sql = """
          |ALTER TABLE MeasurementChoice ADD COLUMN isDeleted INTEGER DEFAULT 0
          """.trimMargin(),
          parameters = 0,
        )
      }
      // Block 9 adds MeasurementAnalysisJob and rebuilds TraitAction and BrameTor.
      if (oldVersion <= 9 && newVersion > 9) {
        // No references are declared. The key (factId, brameTorId, analysisType) allows one job
        // per fact, BrameTor and analysis type, and modelId and prompt may be NULL.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE MeasurementAnalysisJob (
          |    trialId INTEGER NOT NULL,
          |    factId TEXT NOT NULL,
          |    brameTorId INTEGER NOT NULL,
          |    measurementOrder INTEGER NOT NULL,
          |    measurementType TEXT NOT NULL,
          |    targetBrameTorId INTEGER NOT NULL,
          |    targetMeasurementOrder INTEGER NOT NULL,
          |    columnKey TEXT NOT NULL,
          |    plotKey TEXT NOT NULL,
          |    analysisType TEXT NOT NULL,
          |    inputValue TEXT NOT NULL,
          |    createdTimestamp TEXT NOT NULL,
          |    modelId TEXT,
          |    prompt TEXT,
          |    PRIMARY KEY (factId, brameTorId, analysisType)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Same columns as the block-5 TraitAction, except that targetMeasurementValue is nullable,
        // plus the nullable analysisActionType, model and prompt.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE TraitAction_new(
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    type TEXT NOT NULL,
          |    trigger TEXT NOT NULL,
          |    targetMeasurementValue TEXT,
          |    soundName TEXT,
          |    analysisActionType TEXT,
          |    model TEXT,
          |    prompt TEXT,
          |    sourceBrameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |    targetBrameTorId INTEGER NOT NULL REFERENCES BrameTor(id),
          |    trialId INTEGER NOT NULL REFERENCES Trial(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // Copies the eight old columns, ids included, so every row keeps its id. The three new
        // columns start as NULL in each copied row.
        driver.execute(
          identifier = null,
          sql = """
          |INSERT INTO TraitAction_new (id, type, trigger, targetMeasurementValue, soundName, sourceBrameTorId, targetBrameTorId, trialId)
          |SELECT id, type, trigger, targetMeasurementValue, soundName, sourceBrameTorId, targetBrameTorId, trialId
          |FROM TraitAction
          """.trimMargin(),
          parameters = 0,
        )
        // The old table is dropped only after its rows have been copied. It must be gone before
        // the rename, because the name TraitAction stays taken until then.
        driver.execute(
          identifier = null,
          sql = """
          |DROP TABLE TraitAction
          """.trimMargin(),
          parameters = 0,
        )
        // After the rename, the name TraitAction refers to the rebuilt table with its eleven
        // columns.
        driver.execute(
          identifier = null,
          sql = """
          |ALTER TABLE TraitAction_new RENAME TO TraitAction
          """.trimMargin(),
          parameters = 0,
        )
        // Same rebuild pattern as TraitAction. Only the columns named in the insert below move
        // across. A column the old BrameTor has beyond these does not exist in the rebuilt
        // table.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE TABLE BrameTor_new(
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    code TEXT NOT NULL,
          |    `order` INTEGER NOT NULL,
          |    internalOrder INTEGER NOT NULL,
          |    type TEXT NOT NULL,
          |    isRequired INTEGER NOT NULL,
          |    numberMinValue REAL,
          |    numberMaxValue REAL,
          |    dateMinValue TEXT,
          |    dateMaxValue TEXT,
          |    precisionDigits INTEGER,
          |    precisionDecimals INTEGER,
          |    helpText TEXT,
          |    shouldBeUsedForPlantingDate INTEGER NOT NULL,
          |    isLocationPrecisionCheckDisabled INTEGER NOT NULL,
          |    shouldAutoFill INTEGER NOT NULL,
          |    shouldAllowCreatingDimension INTEGER NOT NULL,
          |    isDerived INTEGER NOT NULL,
          |    shouldBeCalculated INTEGER NOT NULL,
          |    datasetId INTEGER NOT NULL REFERENCES Dataset(id),
          |    measurementTypeId INTEGER REFERENCES MeasurementType(id),
          |    unitId INTEGER REFERENCES Unit(id) ON DELETE SET NULL,
          |    dimensionMetaId INTEGER REFERENCES DimensionMeta(id),
          |    datasetDimensionMetaId INTEGER REFERENCES DatasetDimensionMeta(id)
          |)
          """.trimMargin(),
          parameters = 0,
        )
        // ids keep their values. Several tables hold BrameTor ids: limits, pictures,
        // scheduled visits, trait actions and derived-trait rows. internalOrder is copied as well,
        // so the Fact slot each meta owns stays the same.
        driver.execute(
          identifier = null,
          sql = """
          |INSERT INTO BrameTor_new (id, name, code, `order`, internalOrder, type, isRequired, numberMinValue, numberMaxValue, dateMinValue, dateMaxValue, precisionDigits, precisionDecimals, helpText, shouldBeUsedForPlantingDate, isLocationPrecisionCheckDisabled, shouldAutoFill, shouldAllowCreatingDimension, isDerived, shouldBeCalculated, datasetId, measurementTypeId, unitId, dimensionMetaId, datasetDimensionMetaId)
          |SELECT id, name, code, `order`, internalOrder, type, isRequired, numberMinValue, numberMaxValue, dateMinValue, dateMaxValue, precisionDigits, precisionDecimals, helpText, shouldBeUsedForPlantingDate, isLocationPrecisionCheckDisabled, shouldAutoFill, shouldAllowCreatingDimension, isDerived, shouldBeCalculated, datasetId, measurementTypeId, unitId, dimensionMetaId, datasetDimensionMetaId
          |FROM BrameTor
          """.trimMargin(),
          parameters = 0,
        )
        // Dropping the table also removes its indexes, which is why idx_brameTor_datasetId
        // is created again below.
        driver.execute(
          identifier = null,
          sql = """
          |DROP TABLE BrameTor
          """.trimMargin(),
          parameters = 0,
        )
        // The name BrameTor is free only after the drop above, so the rename must follow it. From
        // here on, BrameTor has the same 25 columns as the block-5 definition.
        driver.execute(
          identifier = null,
          sql = """
          |ALTER TABLE BrameTor_new RENAME TO BrameTor
          """.trimMargin(),
          parameters = 0,
        )
        // Re-creates the index lost with the dropped table. It must come after the rename so that
        // it is attached to the final BrameTor.
        driver.execute(
          identifier = null,
          sql = """
          |CREATE INDEX IF NOT EXISTS idx_brameTor_datasetId ON BrameTor(datasetId)
          """.trimMargin(),
          parameters = 0,
        )
      }
      // Reached only when every selected statement has run. A failing statement throws out of
      // driver.execute before this point.
      return QueryResult.Unit
    }

    // Runs the schema steps in stages so that each callback sees the version it was registered after.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // lastVersion is the version the schema has reached so far in this call. It starts at
      // oldVersion and moves up after each callback.
      var lastVersion = oldVersion
      // Keeps the callbacks whose afterVersion lies from oldVersion to newVersion - 1, sorted in
      // ascending order, and ignores the rest. The sort is stable, so callbacks with the same
      // version keep the order they were passed in. Example: oldVersion 3, newVersion 10 and
      // callbacks at 8, 5 and 12 leave 5, then 8.
      val pending = callbacks
        .filter { it.afterVersion in oldVersion until newVersion }
        .sortedBy { it.afterVersion }
      // Tracing that example: the first pass runs blocks 3 to 5, then callback 5. The second runs
      // blocks 6 to 8, then callback 8. Block 9 is left for the tail call below.
      for (callback in pending) {
        // Migrating to afterVersion + 1 runs every remaining block up to and including
        // afterVersion. A second callback at the same version calls migrateInternal with equal
        // bounds, which runs nothing.
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The callback gets the driver while the schema stands at afterVersion + 1, before any
        // later block has run.
        callback.block(driver)
        // Later stages start from here, so no block runs twice within one call.
        lastVersion = callback.afterVersion + 1
      }
      // Runs whatever blocks remain after the last callback. With no callbacks, this is the whole
      // range in one call.
      if (lastVersion < newVersion) {
        // In the example above, this is migrateInternal(9, 10), which runs only block 9.
        migrateInternal(driver, lastVersion, newVersion)
      }
      // Returns the unit result. Any failure has already been thrown by the statements above.
      return QueryResult.Unit
    }
  }
}

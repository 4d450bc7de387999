/*
 * Describes the whole SQLDelight database as one object: a Transacter that exposes a query object
 * for each group of statements, plus a companion that builds instances. Callers read
 * Factory.schema to set up a SqlDriver. They then pass that driver, with one adapter bundle per
 * table, to Factory.invoke, which hands everything on to createDatabase. Each adapter bundle
 * converts the Kotlin types of a table's columns, such as Int ids, to and from the types stored in
 * SQLite. Transactions opened through this interface let calls made through several query objects
 * be grouped as one unit.
 */
package app.trial3

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.database2.createDatabase
import app.database2.getFactory

/**
 * Because it extends Transacter, transaction and transactionWithResult are available here; an
 * exception thrown inside the block rolls back every statement run in it and is rethrown to the
 * caller.
 */
public interface AppDatabase2 : Transacter {
  /**
   * Every query property is read-only. The set of query objects is therefore fixed once invoke
   * returns the database.
   */
  public val customerQueries: CustomerQueries

  public val feedbackQueries: FeedbackQueries

  public val unitQueries: UnitQueries

  public val extraLogQueries: ExtraLogQueries

  public val brameTorLimitQueries: BrameTorLimitQueries

  public val dimensionAttributeQueries: DimensionAttributeQueries

  public val attributeChoiceListQueries: AttributeChoiceListQueries

  public val datasetDimensionMetaQueries: DatasetDimensionMetaQueries

  public val factLogQueries: FactLogQueries

  public val extraDimensionQueries: ExtraDimensionQueries

  public val measurementChoiceQueries: MeasurementChoiceQueries

  public val traitActionQueries: TraitActionQueries

  public val extraQueries: ExtraQueries

  public val factQueries: FactQueries

  public val appVersionStatusQueries: AppVersionStatusQueries

  public val brameTorQueries: BrameTorQueries

  public val siteIndexQueries: SiteIndexQueries

  public val cropVarietyQueries: CropVarietyQueries

  public val derivedTraitOperationQueries: DerivedTraitOperationQueries

  public val changeReasonLogQueries: ChangeReasonLogQueries

  public val treatmentQueries: TreatmentQueries

  public val trialLimitQueries: TrialLimitQueries

  public val staffPermissionQueries: StaffPermissionQueries

  public val scheduledVisitQueries: ScheduledVisitQueries

  public val derivedTraitUnitQueries: DerivedTraitUnitQueries

  public val tenantFeatureQueries: TenantFeatureQueries

  public val unitSystemQueries: UnitSystemQueries

  public val datasetDimensionMetaLimitQueries: DatasetDimensionMetaLimitQueries

  public val measurementAnalysisJobQueries: MeasurementAnalysisJobQueries

  public val attributeMetaQueries: AttributeMetaQueries

  public val siteQueries: SiteQueries

  public val appStateQueries: AppStateQueries

  public val dimensionQueries: DimensionQueries

  public val visitLogQueries: VisitLogQueries

  public val attributeChoiceQueries: AttributeChoiceQueries

  public val trialCustomerQueries: TrialCustomerQueries

  public val brameTorPictureQueries: BrameTorPictureQueries

  public val datasetQueries: DatasetQueries

  public val trialDocumentQueries: TrialDocumentQueries

  public val scheduledVisitObservationQueries: ScheduledVisitObservationQueries

  public val trialCustomerDimensionQueries: TrialCustomerDimensionQueries

  public val measurementTypeQueries: MeasurementTypeQueries

  public val visitQueries: VisitQueries

  public val plotQueries: PlotQueries

  public val tenantQueries: TenantQueries

  public val countryQueries: CountryQueries

  public val dimensionMetaQueries: DimensionMetaQueries

  public val userQueries: UserQueries

  public val trialQueries: TrialQueries

  public val partnerQueries: PartnerQueries

  public val trialIndexQueries: TrialIndexQueries

  public val factLogMeasurementQueries: FactLogMeasurementQueries

  public val treatmentFactorQueries: TreatmentFactorQueries

  /**
   * The companion is named Factory, so its members are reached as AppDatabase2.schema and
   * AppDatabase2.invoke, or through AppDatabase2.Factory.
   */
  public companion object Factory {
    /**
     * This is a getter with no backing field, so getFactory runs again on every read. The
     * QueryResult.Value type marks a synchronous schema: its create and migrate calls return their
     * results directly instead of suspending. Hand it to the driver before building the database
     * with invoke.
     */
    public val schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AppDatabase2::class.getFactory()

    /**
     * Forwards the driver and every adapter bundle positionally to createDatabase, in exactly the
     * declared order. A new bundle must therefore be inserted at the same position in both lists.
     * No parameter has a default, so every bundle must be built, even for tables a caller never
     * queries. For example, ChoiceAdapter and Dataset2.DatasetAdapters are the types
     * AttributeChoiceQueries takes in its constructor. Because invoke lacks the operator modifier,
     * it must be called by name, as AppDatabase2.invoke(driver, ...).
     */
    public fun invoke(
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
    ): AppDatabase2 = AppDatabase2::class.createDatabase(driver, appStateAdapter, appVersionStatusAdapter,
        attributeChoiceAdapter, attributeChoiceListAdapter, attributeMetaAdapter, changeReasonLogAdapter,
        countryAdapter, customerAdapter, datasetAdapter, datasetDimensionMetaAdapter,
        datasetDimensionMetaLimitAdapter, derivedTraitOperationAdapter, derivedTraitUnitAdapter, dimensionAdapter,
        dimensionAttributeAdapter, dimensionMetaAdapter, extraAdapter, extraDimensionAdapter, extraLogAdapter,
        factAdapter, factLogAdapter, factLogMeasurementAdapter, feedbackAdapter, measurementAnalysisJobAdapter,
        measurementChoiceAdapter, brameTorAdapter, brameTorLimitAdapter,
        brameTorPictureAdapter, measurementTypeAdapter, partnerAdapter, plotAdapter, scheduledVisitAdapter,
        scheduledVisitObservationAdapter, siteAdapter, siteIndexAdapter, staffPermissionAdapter, tenantAdapter,
        tenantFeatureAdapter, traitActionAdapter, treatmentAdapter, treatmentFactorAdapter, trialAdapter,
        trialCustomerAdapter, trialCustomerDimensionAdapter, trialDocumentAdapter, trialIndexAdapter,
        trialLimitAdapter, unitAdapter, unitSystemAdapter, visitAdapter, visitLogAdapter)
  }
}

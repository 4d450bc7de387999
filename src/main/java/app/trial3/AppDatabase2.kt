package app.trial3

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.database2.createDatabase
import app.database2.getFactory

/**
 * Extends Transacter, so work across several query groups can run in one transaction started from
 * this object.
 */
public interface AppDatabase2 : Transacter {
  public fun getCustomerQueries(): CustomerQueries

  public fun getFeedbackQueries(): FeedbackQueries

  public fun getUnitQueries(): UnitQueries

  public fun getExtraLogQueries(): ExtraLogQueries

  public fun getBrameTorLimitQueries(): BrameTorLimitQueries

  public fun getDimensionAttributeQueries(): DimensionAttributeQueries

  public fun getAttributeChoiceListQueries(): AttributeChoiceListQueries

  public fun getDatasetDimensionMetaQueries(): DatasetDimensionMetaQueries

  public fun getFactLogQueries(): FactLogQueries

  public fun getExtraDimensionQueries(): ExtraDimensionQueries

  public fun getMeasurementChoiceQueries(): MeasurementChoiceQueries

  public fun getTraitActionQueries(): TraitActionQueries

  public fun getExtraQueries(): ExtraQueries

  public fun getFactQueries(): FactQueries

  public fun getAppVersionStatusQueries(): AppVersionStatusQueries

  public fun getBrameTorQueries(): BrameTorQueries

  public fun getSiteIndexQueries(): SiteIndexQueries

  public fun getCropVarietyQueries(): CropVarietyQueries

  public fun getDerivedTraitOperationQueries(): DerivedTraitOperationQueries

  public fun getChangeReasonLogQueries(): ChangeReasonLogQueries

  public fun getTreatmentQueries(): TreatmentQueries

  public fun getTrialLimitQueries(): TrialLimitQueries

  public fun getStaffPermissionQueries(): StaffPermissionQueries

  public fun getScheduledVisitQueries(): ScheduledVisitQueries

  public fun getDerivedTraitUnitQueries(): DerivedTraitUnitQueries

  public fun getTenantFeatureQueries(): TenantFeatureQueries

  public fun getUnitSystemQueries(): UnitSystemQueries

  public fun getDatasetDimensionMetaLimitQueries(): DatasetDimensionMetaLimitQueries

  public fun getMeasurementAnalysisJobQueries(): MeasurementAnalysisJobQueries

  public fun getAttributeMetaQueries(): AttributeMetaQueries

  public fun getSiteQueries(): SiteQueries

  public fun getAppStateQueries(): AppStateQueries

  public fun getDimensionQueries(): DimensionQueries

  public fun getVisitLogQueries(): VisitLogQueries

  public fun getAttributeChoiceQueries(): AttributeChoiceQueries

  public fun getTrialCustomerQueries(): TrialCustomerQueries

  public fun getBrameTorPictureQueries(): BrameTorPictureQueries

  public fun getDatasetQueries(): DatasetQueries

  public fun getTrialDocumentQueries(): TrialDocumentQueries

  /**
   * Its column adapters come from the scheduledVisitObservationAdapter parameter, typed
   * MeasurementAdapters.
   */
  public fun getScheduledVisitObservationQueries(): ScheduledVisitObservationQueries

  public fun getTrialCustomerDimensionQueries(): TrialCustomerDimensionQueries

  public fun getMeasurementTypeQueries(): MeasurementTypeQueries

  public fun getVisitQueries(): VisitQueries

  public fun getPlotQueries(): PlotQueries

  public fun getTenantQueries(): TenantQueries

  public fun getCountryQueries(): CountryQueries

  public fun getDimensionMetaQueries(): DimensionMetaQueries

  public fun getUserQueries(): UserQueries

  public fun getTrialQueries(): TrialQueries

  public fun getPartnerQueries(): PartnerQueries

  public fun getTrialIndexQueries(): TrialIndexQueries

  public fun getFactLogMeasurementQueries(): FactLogMeasurementQueries

  public fun getTreatmentFactorQueries(): TreatmentFactorQueries

  public companion object Factory {
    /**
     * Recomputed on every access; nothing is cached in this getter.
     */
    public val schema: SqlSchema<*>
      get() = getFactory(AppDatabase2::class)

    /**
     * Not marked operator, so it is called as AppDatabase2.invoke(...) and the AppDatabase2(...)
     * form does not compile. Parameters are ordered alphabetically by table name and forwarded
     * positionally to createDatabase in the same order. When a table is added, insert its adapter
     * at the same place in both lists, or adapters land in the wrong slots. attributeChoiceAdapter
     * and datasetAdapter feed AttributeChoiceQueries, which binds trial ids through
     * datasetAdapter.trialIdAdapter.
     */
    public fun invoke(
      driver: SqlDriver,
      appStateAdapter: AppStateAdapter,
      appVersionStatusAdapter: AppVersionStatus.AppVersionStatusAdapter,
      attributeChoiceAdapter: ChoiceListAdapters,
      attributeChoiceListAdapter: AttributeChoiceListAdapter,
      attributeMetaAdapter: AttributeMetaColumnAdapters,
      changeReasonLogAdapter: ChangeReasonLog2.ChangeReasonLogAdapter,
      countryAdapter: Country.IdAdapter,
      customerAdapter: Customer2.CustomerIdAdapters,
      datasetAdapter: Dataset2.DatasetAdapters,
      datasetDimensionMetaAdapter: DatasetDimensionMeta2.DatasetDimensionMetaAdapter,
      datasetDimensionMetaLimitAdapter: DatasetDimensionMetaLimit2.DatasetDimensionMetaLimitAdapters,
      derivedTraitOperationAdapter: DerivedTraitOperationAdapter,
      derivedTraitUnitAdapter: DerivedTraitUnit.Adapters,
      dimensionAdapter: Dimension.Adapter,
      dimensionAttributeAdapter: DimensionAttributeAdapter,
      dimensionMetaAdapter: DimensionMeta.Adapter,
      extraAdapter: ExtraAdapter,
      extraDimensionAdapter: ExtraDimensionAdapter,
      extraLogAdapter: ExtraLog2.ExtraLogAdapters,
      factAdapter: FactColumnAdapters,
      factLogAdapter: FactLog2.FactLogAdapter,
      factLogMeasurementAdapter: FactLogMeasurementAdapter,
      feedbackAdapter: Feedback2.FeedbackAdapters,
      measurementAnalysisJobAdapter: MeasurementAnalysisJob.MeasurementAnalysisJobAdapter,
      measurementChoiceAdapter: MeasurementChoiceAdapter,
      brameTorAdapter: BrameTor2.BrameTorAdapters,
      brameTorLimitAdapter: BrameTorLimit.BrameTorLimitAdapters,
      brameTorPictureAdapter: BrameTorPicture2.Adapters,
      measurementTypeAdapter: MeasurementTypeAdapter,
      partnerAdapter: Partner2.PartnerAdapter,
      plotAdapter: PlotAdapter,
      scheduledVisitAdapter: ScheduledVisit.ScheduledVisitAdapter,
      scheduledVisitObservationAdapter: MeasurementAdapters,
      siteAdapter: Site.Adapter,
      siteIndexAdapter: SiteIndexAdapter,
      staffPermissionAdapter: StaffPermission2.StaffPermissionAdapter,
      tenantAdapter: Tenant2.TenantIdAdapters,
      tenantFeatureAdapter: TenantFeatureAdapter,
      traitActionAdapter: TraitAction2.TraitActionAdapters,
      treatmentAdapter: TreatmentAdapter,
      treatmentFactorAdapter: TreatmentFactorAdapter,
      trialAdapter: Trial.TrialAdapter,
      trialCustomerAdapter: TrialCustomerAdapter,
      trialCustomerDimensionAdapter: TrialCustomerDimensionAdapter,
      trialDocumentAdapter: TrialDocument2.TrialDocumentAdapters,
      trialIndexAdapter: TrialIndexAdapter,
      trialLimitAdapter: TrialLimit.TrialLimitAdapter,
      unitAdapter: MeasurementUnit.MeasurementUnitAdapters,
      unitSystemAdapter: UnitSystem.IdAdapter,
      visitAdapter: Visit.VisitAdapters,
      visitLogAdapter: VisitLog.VisitLogAdapters,
    ): AppDatabase2 = createDatabase(AppDatabase2::class, driver, appStateAdapter, appVersionStatusAdapter,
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

/*
 * Empties the app's database tables inside a single transaction, with one delete query per table.
 * clearAll opens the transaction and passes its receiver to clearTables, which runs the deletes in
 * a fixed order. keepUnits spares both the unit rows and the user rows, while every other delete
 * runs on each call.
 */
package app.database3

import app.trial3.AppDatabase2
import app.cash.sqldelight.TransactionWithoutReturn

class TransactionalClearer(private val database: AppDatabase2) : DatabaseClearer {
    /**
     * Passing false for noEnclosing lets this call join a transaction the caller already opened
     * instead of throwing. An exception from any delete rolls the transaction back and propagates
     * to the caller, so the tables are not left partly cleared.
     */
    override fun clearAll(keepUnits: Boolean) {
        // Every delete runs inside this one block. Its TransactionWithoutReturn receiver is what clearTables receives
        // as transaction.
        database.transaction(false) {
            clearTables(
                transaction = this,
                keepUnits = keepUnits,
            )
        }
    }

    // Empties every table; the unit table is left alone when keepUnits is set.
    private fun clearTables(transaction: TransactionWithoutReturn, keepUnits: Boolean) {
        // Deletes run in this listed order. If one throws, the ones after it never run, and
        // clearAll's transaction undoes the ones that already ran.
        database.scheduledVisitObservationQueries.deleteAll()
        database.dimensionMetaQueries.deleteAll()
        database.attributeChoiceQueries.deleteAll()
        database.plotQueries.deleteAll()
        database.factLogQueries.deleteAll()
        database.trialIndexQueries.deleteAll()
        database.brameTorQueries.deleteAllMeasurementMetas()
        database.appStateQueries.deleteAll()
        database.tenantFeatureQueries.deleteAllTenantFeatures()
        database.datasetQueries.deleteAllDatasets()
        database.measurementTypeQueries.deleteAll()
        database.factQueries.deleteAllFacts()
        database.siteQueries.deleteAllSites()
        database.countryQueries.deleteAll()
        database.trialLimitQueries.deleteAll()
        database.dimensionQueries.deleteAllDimensions()
        database.datasetDimensionMetaLimitQueries.deleteAll()
        database.attributeMetaQueries.deleteAll()
        database.dimensionAttributeQueries.deleteAll()
        database.datasetDimensionMetaQueries.deleteAll()
        database.customerQueries.deleteAll()
        database.cropVarietyQueries.deleteAll()
        database.appVersionStatusQueries.deleteAll()
        database.derivedTraitOperationQueries.deleteAll()
        database.extraQueries.deleteAll()
        database.changeReasonLogQueries.deleteAll()
        database.tenantQueries.deleteAllTenants()
        database.trialQueries.deleteAll()
        database.visitQueries.deleteAllVisits()
        database.trialCustomerDimensionQueries.deleteAllTrialCustomerDimensions()
        database.measurementChoiceQueries.deleteAll()
        database.treatmentQueries.deleteAll()
        database.scheduledVisitQueries.deleteAll()
        database.extraDimensionQueries.deleteAll()
        database.measurementAnalysisJobQueries.deleteAllJobs()
        database.trialDocumentQueries.deleteAll()
        database.brameTorLimitQueries.deleteAll()
        database.derivedTraitUnitQueries.deleteAll()
        database.factLogMeasurementQueries.deleteAll()
        database.extraLogQueries.deleteAll()
        database.unitSystemQueries.deleteAll()
        database.staffPermissionQueries.deleteAll()
        database.treatmentFactorQueries.deleteAll()
        database.traitActionQueries.deleteAll()
        database.visitLogQueries.deleteAll()
        database.feedbackQueries.deleteAll()
        database.attributeChoiceListQueries.deleteAll()
        database.brameTorPictureQueries.deleteAll()

        // keepUnits gates both this delete and the user delete below. With false, both tables are
        // emptied; with true, both are skipped.
        if (!keepUnits)
            database.unitQueries.deleteAll()
        // The signed-in user's row stays on a tenant change: Settings.lastUser reads it back.
        if (!keepUnits) database.userQueries.deleteAllUsers()

        // These last three deletes run whatever keepUnits is.
        database.trialCustomerQueries.deleteAll()
        database.siteIndexQueries.deleteAll()
        database.partnerQueries.deleteAllPartners()
    }
}

/*
 * Writes one sync-back response into the local database. The tenant is saved first, then each
 * collection of the response in a fixed sequence, each through its own save routine. A MetaCache
 * built from the response's unchanged trials and a list of stored file names are both created once
 * at the start and shared by the later steps. After the data is saved, any minimum Android app
 * version in the response is recorded.
 */
package app.sync3

import Cg.P_2
import app.database.AggregationEvaluator
import com.belvania.fieldtrials.backend.db.dao.TraitActionDao
import app.media.FileManager
import app.messages.android.ChangeReasonLogs
import app.sync.core.MetaCache
import app.sync.mapping.toTraitAction
import app.syncdata.SyncDataResponse
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction

class DatabaseResponseSaver(
    private val database: DatabaseOpenHelper,
    private val derivedTraitManager: AggregationEvaluator,
    private val fileManager: FileManager,
    private val scope: P_2
) : ResponseSaveHandler {

    override fun save2(response: SyncDataResponse.SyncDataWithSyncBackResponse) {
        // This is built before any save because the dimension, trait action, fact, extra and plot
        // steps below all read this same instance.
        val metaCache = MetaCache(response.unchangedTrials)
        // File names are read once, before anything is written, and the same list goes to every
        // fact and extra conversion.
        val filenames = fileManager.allFileNames()

        val tenant = response.tenant
        // The tenant is saved first and the other collections follow in the order listed. Each
        // element is saved on its own, and an empty list skips its step.
        saveTenant(tenant, database)

        response.unitSystems.forEach { unitSystem -> saveUnitSystem(unitSystem, database) }
        response.units.forEach { unit -> saveUnit(unit, database) }
        response.groups.forEach { group -> saveGroup(group, database) }
        response.trials.forEach { trial -> saveTrial(trial, database) }
        response.dimensionMetas.forEach { dimension -> saveDimensionMeta(dimension, database) }
        response.datasets.forEach { dataset -> saveDataset(dataset, database) }
        response.datasetDimensionMetas.forEach { dimension -> saveDatasetDimensionMeta(dimension, database) }
        response.attributeChoiceList.forEach { attribute -> saveAttributeChoiceList(attribute, database) }
        response.attributeMetas.forEach { attribute -> saveAttributeMeta(attribute, database) }
        response.dimensions.forEach { dimension -> saveDimension(dimension, database, metaCache) }
        response.measurementMetas.forEach { brameTor -> saveBrameTor(brameTor, database) }
        response.brameTorPictures.forEach { picture -> saveBrameTorPicture(picture, database) }
        response.measurementTypes.forEach { measurementType -> saveMeasurementType(measurementType, database) }
        response.measurementChoices.forEach { measurementChoice -> saveMeasurementChoice(measurementChoice, database) }
        response.cropVarieties.forEach { cropVariety -> saveCropVariety(cropVariety, database) }
        response.scheduledVisits.forEach { scheduledVisit -> saveScheduledVisit(scheduledVisit, database) }
        response.scheduledVisitObservations.forEach { scheduledVisitObservation -> saveScheduledVisitObservation(scheduledVisitObservation, database) }
        response.trialDocuments.forEach { trialDocument -> saveTrialDocument(trialDocument, database) }
        response.partners.forEach { partner -> savePartner(partner, database) }
        response.customers.forEach { customer -> saveCustomer(customer, database) }
        response.sites.forEach { site -> saveSite(site, database) }
        response.trialCustomers.forEach { trialCustomer -> saveTrialCustomer(trialCustomer, database) }
        response.permissions.forEach { permission -> saveStaffPermission(permission, database) }

        // The DAO is looked up once and reused for every trait action. Each incoming item is
        // converted with toTraitAction and then persisted together with the database and the
        // shared MetaCache.
        val traitActionDao = database.getDao<TraitActionDao, TraitAction>(TraitAction::class.java)
        response.traitActions.forEach { traitAction ->
            traitActionDao.persistTraitAction(
                traitAction.toTraitAction(),
                database,
                metaCache
            )
        }

        response.visits.forEach { visit -> saveVisit(visit, database) }
        // Facts and extras are converted using the file-name list before they are saved, while
        // plots are saved as they come.
        response.facts.forEach { fact -> fact.toFact(filenames).save(database, metaCache) }
        response.extras.forEach { parameters -> parameters.toExtra(filenames).save(database, metaCache) }
        response.plots.forEach { plot -> plot.save(database, metaCache) }
        response.treatments.forEach { treatment -> saveTreatment(treatment, database) }

        // The minimum version is read from the parent SyncDataResponse type, which is why the cast
        // is needed. When it is null the stored minimum is left as it is; otherwise its integer
        // value is passed to ChangeReasonLogs.
        val notification = (response as SyncDataResponse).minimumAndroidAppVersion
        if (notification != null) {
            ChangeReasonLogs.Companion.setMinimumAppVersion(notification.toInt())
        }
    }
}

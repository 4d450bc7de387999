package com.belvania.fieldtrials.mvvm.mapper.datatoapi

import com.elberix.evrivel.quicktrialscore.networking.models.request.ChangeReasonLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeChoiceListAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDatasetAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDatasetDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDimensionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDocumentAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialMeasurementChoiceAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialBrameTorAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialBrameTorPictureAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialMeasurementTypeAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponseExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponseFactAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponsePlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialScheduledVisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialScheduledVisitObservationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialSiteAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialSiteVisitPermissionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialTreatmentAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialVisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.TrialAPIModel
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.dao.StaffPermissionDao
import com.belvania.fieldtrials.backend.db.dao.TraitActionDao
import com.belvania.fieldtrials.backend.db.models.AttributeChoice
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog
import com.belvania.fieldtrials.backend.db.models.Customer
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.StaffPermission
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.TrialCustomer
import com.belvania.fieldtrials.backend.db.models.TrialCustomerDimension
import com.belvania.fieldtrials.backend.db.models.UnitSystem
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.mvvm.mapper.apitodata.toDate
import com.belvania.fieldtrials.sync.SyncCache
import com.belvania.fieldtrials.sync.api.data.SyncAttributeChoiceList
import com.belvania.fieldtrials.sync.api.data.SyncAttributeMeta
import com.belvania.fieldtrials.sync.api.data.SyncDataset
import com.belvania.fieldtrials.sync.api.data.SyncDatasetDimensionMeta
import com.belvania.fieldtrials.sync.api.data.SyncDimension
import com.belvania.fieldtrials.sync.api.data.SyncDimensionMeta
import com.belvania.fieldtrials.sync.api.data.SyncMeasurementChoice
import com.belvania.fieldtrials.sync.api.data.SyncBrameTor
import com.belvania.fieldtrials.sync.api.data.SyncBrameTorPicture
import com.belvania.fieldtrials.sync.api.data.SyncMeasurementType
import com.belvania.fieldtrials.sync.api.data.SyncPlot
import com.belvania.fieldtrials.sync.api.data.SyncScheduledVisit
import com.belvania.fieldtrials.sync.api.data.SyncScheduledVisitObservation
import com.belvania.fieldtrials.sync.api.data.SyncSite
import com.belvania.fieldtrials.sync.api.data.SyncTreatment
import com.belvania.fieldtrials.sync.api.data.SyncTrial
import com.belvania.fieldtrials.sync.api.data.SyncTrialDocument
import com.belvania.fieldtrials.utils.Dao
import com.belvania.fieldtrials.utils.DateUtils
import kotlinx.datetime.LocalDate
import java.util.Date

/**
 * The fact log and fact ids become strings to match the request model. The other ids are passed
 * through as they are.
 */
fun fetchChangeReasonsForTrial(trialId: String): List<ChangeReasonLogAPIModel> {
    return Dao.changeReasonLog.fetchForTrial(trialId).map {
        ChangeReasonLogAPIModel(
            id = it.id,
            factObservationLog = it.factLog.id.toString(),
            fact = it.fact.id.toString(),
            brameTor = it.brameTor.id,
            trial = it.trial.id,
            reason = it.reason
        )
    }
}

/**
 * Trait actions are saved even when the response carries no changed trial; in that case the DAO
 * receives an empty list.
 */
fun SyncTrialResponse.saveAll(db: DatabaseOpenHelper, cache: SyncCache) {
    // Only a ChangedTrial response carries a trial. Any other variant leaves this null, so every
    // trial-level save below is skipped.
    val trialApiModel = (this as? SyncTrialResponse.ChangedTrial)?.trial

    // The trial row is written before its children, which refer to it only by its id.
    trialApiModel?.toTrial()?.save(db, cache)

    trialApiModel?.run {
        // Inside run, id is the trial's id, passed to children whose own API models do not set the
        // trial.
        datasets?.onEach { it.toDataset(id).save(db, cache) }
        attributeChoiceLists?.onEach {
            // first is the choice list and second is its choices. The list is saved before any of
            // its choices.
            val entities = it.toPair()
            entities.first.save(db)
            entities.second.onEach { choice -> choice.save(db) }
        }
        attributeMetas?.onEach { it.toAttributeMeta().save(db) }
        dimensions?.onEach { it.toDimension(cache, db).save(db) }
        datasetDimensionMetas?.onEach { it.toDatasetDimensionMeta(id).save(db, cache) }
        dimensionMetas?.onEach { it.toDimensionMeta().save(db, cache) }
        measurementMetas?.onEach { it.toBrameTor().save(db, cache) }
        brameTorPictures?.onEach { it.toBrameTorPicture().save(db, cache) }
        measurementTypes?.onEach { it.toMeasurementType().save(db, cache) }
        measurementChoices?.onEach { it.toMeasurementChoice().save(db, cache) }
        sites?.onEach { it.toSite().save(db, cache) }
        scheduledVisits?.onEach { it.toScheduledVisit(id).save(db, cache) }
        scheduledVisitObservations?.onEach { it.toScheduledVisitObservation().save(db, cache) }
        trialDocuments?.onEach { it.toTrialDocument().save(db, cache) }
        visits?.onEach { it.toVisit().save(db, cache) }
        // Plots are mapped with db and cache, unlike most entities, and are saved after sites,
        // visits and documents.
        plots?.onEach { it.toPlot(id, db, cache).save(db, cache) }
        facts?.onEach { it.toFact().save(db, cache) }
        extras?.onEach { it.toExtra().save(db, cache) }
        // this is the trial API model, handed to the mapper so permissions and treatments can take
        // data from the trial.
        permissions?.onEach { it.toSyncTrialPermission(this).save(db, cache) }
        treatments?.onEach { it.toSyncTreatment(this).save(db, cache) }
    }

    (db.getDao(TraitAction::class.java) as TraitActionDao).save(
        trialApiModel?.traitActions?.map { it.toTraitAction() } ?: emptyList(),
        db,
        cache
    )
}

/**
 * The receiver is not read. Every table is cleared by the same trialsToKeep list, so a trial kept
 * in one table is kept in all of them.
 */
fun SyncTrialResponse.deleteAll(db: DatabaseOpenHelper, trialsToKeep: List<String>) {
    // The trial rows go first, then the entities that hang off them, in this fixed order.
    SyncTrial.deletePreservingTrials(db, trialsToKeep)
    SyncDimension.deletePreservingTrials(db, trialsToKeep)
    SyncDatasetDimensionMeta.deletePreservingTrials(db, trialsToKeep)
    SyncDimensionMeta.deletePreservingTrials(db, trialsToKeep)
    SyncBrameTor.deletePreservingTrials(db, trialsToKeep)
    SyncMeasurementChoice.deletePreservingTrials(db, trialsToKeep)
    SyncMeasurementType.deletePreservingTrials(db, trialsToKeep)
    SyncDataset.deletePreservingTrials(db, trialsToKeep)
    SyncBrameTorPicture.deletePreservingTrials(db, trialsToKeep)
    SyncScheduledVisitObservation.deletePreservingTrials(db, trialsToKeep)
    SyncScheduledVisit.deletePreservingTrials(db, trialsToKeep)
    SyncTrialDocument.deletePreservingTrials(db, trialsToKeep)
    SyncPlot.deletePreservingTrials(db, trialsToKeep)
    SyncSite.deletePreservingTrials(db, trialsToKeep)
    SyncAttributeChoiceList.deletePreservingTrials(db, trialsToKeep)
    SyncAttributeMeta.deletePreservingTrials(db, trialsToKeep)
    (db.getDao(StaffPermission::class.java) as StaffPermissionDao).deletePreservingTrials(
        trialsToKeep
    )
    // Treatments are cleared after staff permissions, and trait actions are cleared last.
    SyncTreatment.deletePreservingTrials(db, trialsToKeep)
    (db.getDao(TraitAction::class.java) as TraitActionDao).deletePreservingTrials(trialsToKeep)
}

fun TrialAPIModel.toTrial(): Trial {
    val trial = Trial().apply {
        id = this@toTrial.id.toString()
        name = this@toTrial.name
        code = this@toTrial.code
        description = this@toTrial.description
        state = this@toTrial.state
        // The stage always starts at 1, whatever the server sends.
        stage = 1
        // These Dimension objects carry only an id. The full dimension rows come from the
        // dimensions list saved in saveAll.
        crop = Dimension(cropId)
        cultivationType = Dimension(cultivationTypeId)
        plants = this@toTrial.plants
        fieldPreparationType = Dimension(fieldPreparationTypeId)
        spaceBetweenRows = this@toTrial.spaceBetweenRows
        spaceInsideRows = this@toTrial.spaceInsideRows
        squareMetersPerPlot = this@toTrial.squareMetersPerPlot
        rowsPerPlot = this@toTrial.rowsPerPlot
        border = this@toTrial.border
        fieldSelection = this@toTrial.fieldSelection
        plotLength = this@toTrial.plotLength
        plotWidth = this@toTrial.plotWidth
        irrigationType = Dimension(irrigationTypeId)
        // A missing planting date becomes the parsed "0000-01-01" value instead of null, so the
        // column always holds a date.
        scheduledPlantingDate = this@toTrial.scheduledPlantingDate?.toDate()
            ?: DateUtils.DATE_DATE_FORMAT.parse("0000-01-01")
        // The unit system is always "1", whatever the server sends.
        unitSystem = UnitSystem("1")
        plotDesign = this@toTrial.plotDesign
        enableBidirSync = this@toTrial.isBidirectionalSyncEnabled
        disablePicturesFromGallery = this@toTrial.disableSelectingPicturesFromGallery
        requiredLocationAccuracy = this@toTrial.requiredLocationAccuracy
        warnLocationAccuracy = this@toTrial.shouldShowLocationAccuracyWarning
        startingCorner = this@toTrial.startingCorner
        walkOrder = this@toTrial.walkingOrder
        customPlotNumbers = this@toTrial.hasCustomPlotNumbers
        manualAllowCreateDimension = this@toTrial.shouldAllowCreateDimension
        canEdit = this@toTrial.canEdit
        version = this@toTrial.version
        permissionHash = this@toTrial.permissionHash
        shouldEnforceReasonForEditingObservations = this@toTrial.shouldAskForChangeReason
        shouldShowWarningWhenRequiredMeasurementsNotEntered = this@toTrial.shouldShowWarningForMissingMeasurements
    }

    // Links are only added to the trial's collections here. Whether they are written depends on
    // Trial.save.
    customerDimensions.forEach {
        trial.customerDimensions.add(
            TrialCustomerDimension().apply {
                // Each link gets a new Trial holding just the id instead of the trial being built,
                // so the link refers to the trial by id only.
                this.trial = Trial(trial.id.toString())
                this.dimension = Dimension(it)
            }
        )
    }
    customerIds.forEach {
        trial.customers.add(
            TrialCustomer().apply {
                this.trial = Trial(trial.id.toString())
                // The customer id goes through toInt() before it becomes a string key, so a value
                // that does not convert to an Int fails here.
                this.customer = Customer(it.toInt().toString())
            }
        )
    }

    return trial
}

/**
 * The dataset gets its trial from the caller's trialId rather than from its own API model.
 */
fun SyncTrialDatasetAPIModel.toDataset(trialId: Int): Dataset {
    return Dataset().apply {
        id = this@toDataset.id.toString()
        trial = Trial(trialId.toString())
        canAddFact = this@toDataset.canAddFact
        forceSiteSelection = this@toDataset.shouldForceSiteSelection
        imageResolutionHeight = this@toDataset.imageResolutionHeight
        imageResolutionWidth = this@toDataset.imageResolutionWidth
        name = this@toDataset.name
        code = this@toDataset.code
        order = this@toDataset.order
        skipDimensionSelection = this@toDataset.shouldSkipDimensionSelection
    }
}

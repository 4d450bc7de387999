package com.belvania.fieldtrials.mvvm.mapper.datatoapi

import com.elberix.evrivel.quicktrialscore.networking.models.response.PlaySoundTraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.SetValueTraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponseExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponseFactAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialSiteVisitPermissionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialTreatmentAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.TrialAPIModel
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.Extra
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.Visit
import com.belvania.fieldtrials.backend.db.models.traitAction.PlaySoundProperties
import com.belvania.fieldtrials.backend.db.models.traitAction.SetValueProperties
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionTrigger
import com.belvania.fieldtrials.sync.api.data.SyncTreatment
import com.belvania.fieldtrials.sync.api.data.SyncTrialPermission
import java.util.UUID

fun SyncTrialResponseFactAPIModel.toFact(): Fact {
    val fact = Fact()
    // UUID.fromString throws on a malformed id, so one bad fact aborts the whole mapping instead
    // of being skipped.
    fact.id = UUID.fromString(this.id)
    fact.dataset = Dataset(this.datasetId.toString())
    fact.referenceDimId = this.referenceDimensionId
    fact.historyId = UUID.fromString(this.historyId)
    fact.location = this.location?.map()
    fact.timestamp = this.timestamp.toDate()
    fact.createdTimestamp = this.createdTimestamp.toDate()
    fact.visit = this.visitId?.let { Visit(it) }
    fact.deleted = this.isDeleted
    // Records built from the server response start as synced with no pending attribute changes.
    fact.state = "synced"
    // The owner is the user signed in on this device, not a value taken from the response.
    fact.dimUser = FieldTrialsApplication.getCurrentUser()
    fact.updatedAttributes = null
    fact.treatment = this.treatmentId?.let {
        Treatment().apply {
            this.id = it.toString()
        }
    }
    this.measurements.forEach {
        // A null value passes null to all three setters for that order, so value, unit and file
        // URL stay aligned.
        fact.setMeasurements(it.order, it.value?.toValueString())
        fact.setMeasurementUnits(it.order, it.value?.toUnitString())
        fact.setMeasurementFiles(it.order, it.value?.toFileURLString())
    }

    this.dimensions.forEach {
        // A missing dimension id is stored as an empty string, not null.
        fact.setDimensions(it.order, it.dimensionId ?: "")
    }

    return fact
}

fun SyncTrialResponseExtraAPIModel.toExtra(): Extra {
    val extra = Extra()
    extra.id = UUID.fromString(this.id)
    extra.dataset = Dataset(this.datasetId.toString())
    extra.referenceDimId = this.referenceDimensionId
    extra.historyId = UUID.fromString(this.historyId)
    extra.location = this.location?.map()
    extra.timestamp = this.timestamp.toDate()
    extra.createdTimestamp = this.createdTimestamp.toDate()
    extra.visit = this.visitId?.let { Visit(it) }
    extra.deleted = this.isDeleted
    extra.comment = this.comment
    // An empty file name is normalized to null, but fileURL is copied as-is.
    extra.fileName = if (this.fileName == "") null else this.fileName
    extra.filePublicURL = this.fileURL
    // factId must be a valid UUID string. Only a reference holding the id is built here.
    extra.fact = Fact(UUID.fromString(this.factId))
    extra.factRanking = null
    extra.state = "synced"
    extra.dimUser = FieldTrialsApplication.getCurrentUser()
    extra.updatedAttributes = null
    extra.brameTor = this.brameTorId?.let { BrameTor().apply { id = it.toString() } }

    this.dimensions.forEach {
        extra.setDimensions(it.order, it.dimensionId ?: "")
    }

    return extra
}

fun SyncTrialSiteVisitPermissionAPIModel.toSyncTrialPermission(trial: TrialAPIModel): SyncTrialPermission {
    val permission = SyncTrialPermission()
    permission.id = this.id.toString()
    permission.site = this.siteId
    permission.scheduledVisit = this.scheduledVisitId
    permission.trial = trial.id.toString()
    return permission
}

/**
 * These arguments are positional, so their order must follow the SyncTreatment constructor.
 */
fun SyncTrialTreatmentAPIModel.toSyncTreatment(trial: TrialAPIModel): SyncTreatment = SyncTreatment(
    this.id,
    this.name,
    this.isControl,
    this.isDisabled,
    this.isOptional,
    this.order,
    trial.id,
    this.factors
)

fun TraitActionAPIModel.toTraitAction(): TraitAction {
    val action = TraitAction()
    action.id = this.id.toString()
    // uppercase() is locale-independent, but valueOf throws IllegalArgumentException if the server
    // sends a trigger with no matching TraitActionTrigger constant.
    action.trigger = TraitActionTrigger.valueOf(this.trigger.uppercase())
    action.sourceBrameTor = BrameTor(this.sourceTraitId.toString())
    action.targetBrameTor = BrameTor(this.targetTraitId.toString())
    action.targetMeasurementValue = this.targetValue
    action.trial = Trial(this.trialId.toString())
    action.type = this.type

    // This when has no else branch, so adding a new TraitActionAPIModel subtype breaks compilation
    // until it gets a properties mapping here.
    action.additionalProperties = when (this) {
        is PlaySoundTraitActionAPIModel -> PlaySoundProperties(this.soundName)
        is SetValueTraitActionAPIModel -> SetValueProperties()
    }

    return action
}

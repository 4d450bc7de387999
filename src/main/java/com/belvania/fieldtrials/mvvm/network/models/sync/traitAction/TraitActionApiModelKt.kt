/*
 * Converts a trait action received from the sync API into the database TraitAction, copying every
 * field and turning the trigger string into an enum.
 */
@file:JvmName("TraitActionApiModelKt")

package com.belvania.fieldtrials.mvvm.network.models.sync.traitAction

import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionTrigger

/**
 * Related BrameTor and Trial objects are built from ids alone.
 */
fun TraitActionApiModel.toDatabaseModel(): TraitAction {
    return TraitAction().apply {
        id = this@toDatabaseModel.id
        // The string is upper-cased first, so a trigger of abc looks up ABC, and a name with no
        // matching constant makes valueOf throw IllegalArgumentException.
        trigger = TraitActionTrigger.valueOf(this@toDatabaseModel.trigger.uppercase())
        sourceBrameTor = BrameTor(this@toDatabaseModel.sourceBrameTorId)
        // A null target id is passed on as is.
        targetBrameTor = BrameTor(this@toDatabaseModel.targetBrameTorId)
        targetMeasurementValue = this@toDatabaseModel.targetMeasurementValue
        trial = Trial(this@toDatabaseModel.trialId)
        type = this@toDatabaseModel.type
        additionalProperties = this@toDatabaseModel.additionalProperties
    }
}

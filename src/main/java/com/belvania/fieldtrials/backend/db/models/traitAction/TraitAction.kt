/*
 * ORMLite row for an action in a trial, linked to a source BrameTor and started by a trigger. The
 * type field names the action kind, which the TYPE_ constants spell out. Extra settings are stored
 * as JSON text in additionalPropertiesJson, while additionalProperties holds a parsed form that is
 * not persisted.
 */
package com.belvania.fieldtrials.backend.db.models.traitAction

import com.belvania.fieldtrials.backend.db.dao.TraitActionDao
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithId
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.Trial

@DatabaseTable(daoClass = TraitActionDao::class)
class TraitAction : AbstractModelWithId() {

    companion object {
        const val TYPE_PLAY_SOUND = "play_sound";
        const val TYPE_SET_VALUE = "set_value";
    }

    @DatabaseField(canBeNull = false, foreign = true)
    lateinit var sourceBrameTor: BrameTor

    @DatabaseField(canBeNull = false, foreign = true)
    lateinit var trial: Trial

    @DatabaseField(canBeNull = false)
    lateinit var type: String;

    @DatabaseField
    lateinit var trigger: TraitActionTrigger;

    @DatabaseField(canBeNull = false)
    lateinit var targetMeasurementValue: String;

    @DatabaseField(foreign = true, canBeNull = true)
    var targetBrameTor: BrameTor? = null;

    @DatabaseField
    var additionalPropertiesJson: String? = null;

    @Transient
    var additionalProperties: TraitActionProperties? = null
}

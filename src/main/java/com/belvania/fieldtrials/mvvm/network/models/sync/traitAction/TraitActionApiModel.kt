/*
 * Defines the shared JSON shape of a trait action and lets Jackson pick the concrete subclass from
 * the type property. Each field maps one snake_case key, and the subclass supplies the additional
 * properties in its own type. Equality and hashing here cover only the shared fields, which the
 * subclasses extend.
 */
package com.belvania.fieldtrials.mvvm.network.models.sync.traitAction

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionProperties

/**
 * With visible set to true, Jackson does not consume the type key while choosing the subclass, so
 * it is also written into the type field.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type",
    visible = true
)
@JsonSubTypes(
    value = [
        JsonSubTypes.Type(name = "set_value", value = SetValueAction::class),
        JsonSubTypes.Type(name = "play_sound", value = PlaySoundAction::class)
    ]
)
abstract class TraitActionApiModel {
    @JsonProperty("id")
    lateinit var id: String

    @JsonProperty("source_trait_id")
    lateinit var sourceBrameTorId: String

    /**
     * Only the target id may be absent, and a null id counts as 0 in hashCode.
     */
    @JsonProperty("target_trait_id")
    var targetBrameTorId: String? = null

    @JsonProperty("target_value")
    lateinit var targetMeasurementValue: String

    @JsonProperty("trial_id")
    lateinit var trialId: String

    @JsonProperty("trigger")
    lateinit var trigger: String

    @JsonProperty("type")
    lateinit var type: String

    /**
     * Left out of equals and hashCode here; each subclass adds its own check.
     */
    abstract val additionalProperties: TraitActionProperties


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TraitActionApiModel) return false

        if (id != other.id) return false
        if (trigger != other.trigger) return false
        if (sourceBrameTorId != other.sourceBrameTorId) return false
        if (targetBrameTorId != other.targetBrameTorId) return false
        if (targetMeasurementValue != other.targetMeasurementValue) return false
        if (trialId != other.trialId) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + trigger.hashCode()
        result = 31 * result + sourceBrameTorId.hashCode()
        result = 31 * result + (targetBrameTorId?.hashCode() ?: 0)
        result = 31 * result + targetMeasurementValue.hashCode()
        result = 31 * result + trialId.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }
}

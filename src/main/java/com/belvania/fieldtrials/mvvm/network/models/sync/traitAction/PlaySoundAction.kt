/*
 * Holds a trait action decoded from JSON when its type is play_sound, typing the additional
 * properties as PlaySoundProperties and adding them to the base class's equality and hash.
 */
package com.belvania.fieldtrials.mvvm.network.models.sync.traitAction

import com.fasterxml.jackson.annotation.JsonProperty
import com.belvania.fieldtrials.backend.db.models.traitAction.PlaySoundProperties

class PlaySoundAction : TraitActionApiModel() {

    @JsonProperty("additional_properties")
    override lateinit var additionalProperties: PlaySoundProperties

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlaySoundAction) return false
        if (!super.equals(other)) return false

        if (additionalProperties != other.additionalProperties) return false

        return true
    }

    override fun hashCode(): Int {
        // Reading additionalProperties before it is set throws, as it is lateinit.
        var result = super.hashCode()
        result = 31 * result + additionalProperties.hashCode()
        return result
    }
}

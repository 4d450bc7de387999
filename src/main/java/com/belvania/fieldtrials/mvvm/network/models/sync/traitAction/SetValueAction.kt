/*
 * Holds a trait action decoded from JSON when its type is set_value, with SetValueProperties as
 * its additional properties; equals and hashCode extend the base checks with them.
 */
package com.belvania.fieldtrials.mvvm.network.models.sync.traitAction

import com.fasterxml.jackson.annotation.JsonProperty
import com.belvania.fieldtrials.backend.db.models.traitAction.SetValueProperties

class SetValueAction  : TraitActionApiModel() {

    @JsonProperty("additional_properties")
    override lateinit var additionalProperties: SetValueProperties


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Checked first, so a PlaySoundAction with matching base fields never equals this one.
        if (other !is SetValueAction) return false
        if (!super.equals(other)) return false

        if (additionalProperties != other.additionalProperties) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + additionalProperties.hashCode()
        return result
    }
}

/*
 * Holds the sound a play-sound action uses, read from the JSON key sound_name, with known names
 * mapped to raw resources.
 */
package com.belvania.fieldtrials.backend.db.models.traitAction

import com.fasterxml.jackson.annotation.JsonProperty
import com.belvania.fieldtrials.R

data class PlaySoundProperties(
    @JsonProperty("sound_name") val soundName: String
) : TraitActionProperties {

    companion object {
        val valueToResourceMap = mapOf("success_sound" to R.raw.success_sound, "error_sound" to R.raw.error_sound)
    }
}

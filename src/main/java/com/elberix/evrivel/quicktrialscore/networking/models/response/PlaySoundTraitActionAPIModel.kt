/*
 * Holds one trait action that plays a sound, decoded by kotlinx.serialization from JSON with
 * snake_case keys and usable wherever a TraitActionAPIModel is expected.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only sound_name is specific to this action; the other fields override base properties, and keys
 * without SerialName, such as id, trigger and type, keep their Kotlin names.
 */
@Serializable
data class PlaySoundTraitActionAPIModel(
    override val id: Int,
    override val trigger: String,
    override val type: String,

    @SerialName("source_trait_id")
    override val sourceTraitId: Int,

    @SerialName("target_trait_id")
    override val targetTraitId: Int,

    @SerialName("target_value")
    override val targetValue: String,

    @SerialName("trial_id")
    override val trialId: Int,

    @SerialName("sound_name")
    val soundName: String,

): TraitActionAPIModel()

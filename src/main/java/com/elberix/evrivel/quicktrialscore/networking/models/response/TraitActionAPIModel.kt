/*
 * Sealed base for trait actions decoded from JSON, where TraitActionSerializer picks the concrete
 * subclass from the type string.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable(with = TraitActionSerializer::class)
sealed class TraitActionAPIModel {
    abstract val id: Int
    abstract val type: String
    abstract val targetTraitId: Int
    abstract val sourceTraitId: Int
    abstract val targetValue: String
    abstract val trigger: String
    abstract val trialId: Int

    companion object {
        /**
         * These are the only type values TraitActionSerializer accepts, and any other value makes
         * decoding fail.
         */
        const val TYPE_SET_VALUE = "set_value"
        const val TYPE_PLAY_SOUND = "play_sound"
    }
}

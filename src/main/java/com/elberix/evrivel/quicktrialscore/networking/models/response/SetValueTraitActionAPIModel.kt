/*
 * Decodes a trait action from JSON, mapping snake_case keys onto the properties it overrides from
 * TraitActionAPIModel; id, trigger and type keep their own names, and no field has a default, so
 * each key must be present.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetValueTraitActionAPIModel(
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
    override val trialId: Int
) : TraitActionAPIModel()

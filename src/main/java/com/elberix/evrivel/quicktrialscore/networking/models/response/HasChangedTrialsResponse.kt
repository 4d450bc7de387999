/*
 * Models a response holding one boolean saying whether trials have changed.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key has_changed_trials has no default, so decoding fails without it.
 */
@Serializable
data class HasChangedTrialsResponse(
    @SerialName("has_changed_trials")
    val hasChanged: Boolean
)

/*
 * Sealed base that lets both platform responses share one nullable version.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Transient keeps this base field out of the JSON, so each subclass names its own key.
 */
@Serializable
sealed class MinimumRequiredAppVersionResponse(@Transient open val version: Int? = null)

/*
 * Holds a tenant record decoded from a JSON response, mapping snake_case keys and reading the
 * expiration date as an ISO 8601 date.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With default decoding settings, only the selective sync key may be missing, because it alone has
 * a default.
 */
@Serializable
data class SelectedTenant(
    var name: String?,
    var slug: String?,
    @SerialName("expiration_date")
    @Serializable(with = LocalDateIso8601Serializer::class)
    var expirationDate: LocalDate?,
    @SerialName("selective_sync_option")
    var isSelectiveSyncEnabled: Boolean? = null,
)

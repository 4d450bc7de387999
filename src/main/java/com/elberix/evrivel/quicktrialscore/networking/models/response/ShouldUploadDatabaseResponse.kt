/*
 * Decodes a response whose upload_db_on_next_sync key becomes shouldUpload; with no default value,
 * decoding fails when that key is absent.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShouldUploadDatabaseResponse(
    @SerialName("upload_db_on_next_sync")
    val shouldUpload: Boolean
)

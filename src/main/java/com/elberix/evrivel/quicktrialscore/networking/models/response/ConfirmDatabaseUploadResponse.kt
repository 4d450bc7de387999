/*
 * Decodes a JSON reply carrying a single required boolean saved flag.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmDatabaseUploadResponse(val saved: Boolean)

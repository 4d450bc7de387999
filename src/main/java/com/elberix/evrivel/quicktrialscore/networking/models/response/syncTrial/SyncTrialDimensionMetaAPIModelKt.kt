/*
 * Converts a sync-response dimension meta into the app's DimensionMetaModel.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel

internal fun SyncTrialDimensionMetaAPIModel.toDimensionMetaModel() : DimensionMetaModel {
    // The numeric id becomes a string, so 42 becomes "42", and slug is carried over as code.
    val id = this.id.toString()
    return DimensionMetaModel(
        id = id,
        name = this.name,
        code = this.slug,
        isDate = this.isDate
    )
}

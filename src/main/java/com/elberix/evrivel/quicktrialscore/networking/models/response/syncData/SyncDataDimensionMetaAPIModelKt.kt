/*
 * Converts decoded dimension metadata into the app's DimensionMetaModel.
 */
@file:JvmName("SyncDataDimensionMetaAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel

fun SyncDataDimensionMetaAPIModel.toDimensionMetaModel(): DimensionMetaModel {
    // Arguments are positional, so they depend on DimensionMetaModel's constructor order.
    return DimensionMetaModel(
        id, name, slug, isDate
    )
}

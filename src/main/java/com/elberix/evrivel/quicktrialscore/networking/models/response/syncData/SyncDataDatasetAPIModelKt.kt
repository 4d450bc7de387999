/*
 * Maps a decoded dataset to DatasetModel, keeping id, trialId, name, code and order and dropping
 * the resolution and flag fields.
 */
@file:JvmName("SyncDataDatasetAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.models.DatasetModel

fun SyncDataDatasetAPIModel.toDatasetModel(): DatasetModel {
    return DatasetModel(id, trialId, name, code, order)
}

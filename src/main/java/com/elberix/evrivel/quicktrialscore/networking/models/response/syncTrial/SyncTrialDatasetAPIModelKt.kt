/*
 * Converts a decoded sync dataset into the app's DatasetModel under the given trial.
 */
@file:JvmName("SyncTrialDatasetAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import com.elberix.evrivel.quicktrialscore.models.DatasetModel

fun SyncTrialDatasetAPIModel.toDatasetModel(trialId: String): DatasetModel {
    // The integer id becomes a string; resolution and flags are dropped.
    return DatasetModel(
        id.toString(),
        trialId,
        name,
        code,
        order
    )
}

/*
 * Maps a sync-data treatment into a TreatmentModel. It turns the id into a String and wraps each
 * factor in Dataset2.
 */
package app.models

import app.syncdata.SyncDataTreatment

fun SyncDataTreatment.toTreatmentModel(): TreatmentModel =
        TreatmentModel(
                id = id.toString(),
                name = name,
                order = this.order,
                isControl = isControl,
                factors = factors.map { Dataset2(it) },
                isDisabled = isDisabled,
                trialId = this.trialId)

/*
 * Turns a scheduled visit received in sync data into the app's ScheduledVisitModel, copying each
 * field across.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel

internal fun SyncDataScheduledVisitAPIModel.toScheduledVisitModel(): ScheduledVisitModel =
    ScheduledVisitModel(
        id = this.id.toString(),
        trialId = this.trialId,
        name = this.name,
        code = this.code,
        order = this.order,
        daysAfterPlanting = this.daysAfterPlanting
    )

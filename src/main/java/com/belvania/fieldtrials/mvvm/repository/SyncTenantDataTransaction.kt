/*
 * Replaces locally stored tenant data with a sync response when invoked with the database helper.
 * It first deletes the existing tenant data, then saves the response, and logs a start and end
 * analytics event around each phase. The delete has to come before the save so that the stored
 * rows come from this response and do not mix with data left by earlier syncs.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTenant.SyncTenantResponse
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.mvvm.network.models.sync.deleteAll
import com.belvania.fieldtrials.mvvm.network.models.sync.saveAll
import app.sync.core.MetaCache as SyncCache

private class SyncTenantDataTransaction(
    private val repository: SyncRepository,
    private val response: SyncTenantResponse
) : Function1<DatabaseOpenHelper, Unit> {
    override fun invoke(db: DatabaseOpenHelper) {
        // A fresh, empty cache on each invocation, used only by the save step.
        val syncCache = SyncCache(emptyList())
        repository.analytics.logEvent(
            AnalyticEvents.TaskEvent(
                "v2_sync_start_delete_tenant_data"
            )
        )
        response.deleteAll(db)
        repository.analytics.logEvent(
            AnalyticEvents.TaskEvent(
                "v2_sync_end_delete_tenant_data"
            )
        )
        repository.analytics.logEvent(
            AnalyticEvents.TaskEvent(
                "v2_sync_start_save_tenant_data"
            )
        )
        response.saveAll(db, syncCache)
        repository.analytics.logEvent(
            AnalyticEvents.TaskEvent(
                "v2_sync_end_save_tenant_data"
            )
        )
    }
}

package com.belvania.fieldtrials.sync

import app.sync9.SubmitResolver
import com.belvania.fieldtrials.sync.infrastructure.SyncRequestCreator
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import kotlinx.coroutines.runBlocking

/**
 * The v1 run's request (the store split): the shared store's pending rows (app/sync9 SyncPayloadBuilder, the
 * v1 request builder) with the legacy store's (DatabaseSyncRequestCreator: what the legacy migration
 * uploads, and the overview's values while it still writes there). The sync-back lists and tokens stay the legacy
 * store's: the answer is saved into both stores (SharedStoreSyncResponseHandler), and the trials the legacy store lacks
 * (after the legacy migration empties it) must come again, though the shared store holds them.
 */
class SharedStoreSyncRequestCreator(
    private val legacy: SyncRequestCreator,
    private val sharedStore: SubmitResolver,
) : SyncRequestCreator {

    override fun create(syncBack: Boolean): SyncDataRequest? {
        val request = legacy.create(syncBack) ?: return null
        val shared = runBlocking { sharedStore.submit(syncBack) }
        return request.copy(
            dimensions = request.dimensions + shared.dimensions,
            facts = request.facts + shared.facts,
            factLogs = request.factLogs + shared.factLogs,
            extras = request.extras + shared.extras,
            extraLogs = request.extraLogs + shared.extraLogs,
            visits = request.visits + shared.visits,
            visitLogs = request.visitLogs + shared.visitLogs,
            plots = request.plots + shared.plots,
            changeReasonLogs = request.changeReasonLogs + shared.changeReasonLogs,
            feedbacks = request.feedbacks + shared.feedbacks,
        )
    }
}

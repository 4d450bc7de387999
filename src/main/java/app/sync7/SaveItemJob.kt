package app.sync7

import app.sync6.SyncTrialRequest

internal class SaveItemJob(private val syncManager: SyncManager,
                           private val index: Int,
                           private val request: SyncTrialRequest) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        val api = syncManager.api
        // The chunk id is the index in decimal, e.g. index 7 uploads as chunk "7".
        val chunkId: String = index.toString()
        val trialRequest: SyncTrialRequest = request
        return api.uploadTrialSync(chunkId, trialRequest)
    }
}

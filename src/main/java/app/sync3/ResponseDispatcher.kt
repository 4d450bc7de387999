/*
 * Routes a sync response by its kind. With sync-back, the delete handler gets the unchanged trials
 * before the save handler stores the response; without sync-back, nothing happens.
 */
package app.sync3

import app.syncdata.SyncDataResponse

abstract class ResponseDispatcher(
    private val deleteHandler: TrialDeleteHandler,
    private val saveHandler: ResponseSaveHandler
) {
    open fun dispatch(response: SyncDataResponse) = when (response) {
        is SyncDataResponse.SyncDataWithSyncBackResponse -> {
            deleteHandler.deleteTrials(response.unchangedTrials)
            saveHandler.save2(response)
        }
        is SyncDataResponse.SyncDataWithoutSyncBackResponse -> {}
    }
}

package app.sync9

import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import networking.request.ConfirmFileUploadFinishedRequest

/**
 * The v1 run's requests (SyncPayloadBuilder): submit builds the data request from the stores'
 * pending rows, with the sync-back lists when isSchemaTruncated; resolve the file-upload
 * confirmation, as BatchResolver does for the v2 run.
 */
interface SubmitResolver {
    fun resolve(numberOfUploadedFiles: Int): ConfirmFileUploadFinishedRequest

    suspend fun submit(isSchemaTruncated: Boolean): SyncDataRequest
}

package com.belvania.fieldtrials.mvvm.viewmodel.sync

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberix.evrivel.quicktrialscore.sync.database.DatabaseUploader
import com.belvania.fieldtrials.sync.api.data.BaseSyncRequest
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A view model implementing the functions needed to sync the database to the backend.
 */
class SyncViewModel(
    private val databaseUploader: DatabaseUploader,
    private val flagHandler: SupportFlagHandler,
    private val issueReporter: SyncIssueReporter,
    private val dispatcher: CoroutineDispatcher
) :
    ViewModel() {

    private val tag = "SyncViewModel"

    /**
     * Given the user information for the support request and the user's database files,
     * report the issue, start the database upload if no support request has been issued yet,
     * and mark the support request as issued.
     *
     * @param databaseFiles the database files of the user, each mapped to a string that is
     * passed on to the uploader along with the file's path.
     *
     * @param userInfo the user information for the support request based on an implementation
     * of the basic information needed for any sync issue.
     *
     * @param issue the error code string that is associated with this operation.
     *
     * @see BaseSyncRequest
     */
    @Throws(Exception::class)
    fun initiateSupportRequest(
        databaseFiles: Map<File, String>,
        userInfo: BaseSyncRequest,
        issue: String
    ) {

        // report the issue
        issueReporter.report(userInfo, issue)

        // only upload the databases if no support request has been issued yet
        if (!flagHandler.getFlag()) {
            // launch returns at once, so the flag below is set before the upload finishes. A
            // failed upload clears the flag again so a later request retries it.
            viewModelScope.launch {
                // viewModelScope runs on the main thread by default; the upload is moved to the
                // injected dispatcher.
                withContext(dispatcher) {
                    try {
                        val pathFiles = databaseFiles.map { (file, str) ->
                            file.path to str
                        }.toMap()
                        databaseUploader.uploadAndVerify(pathFiles)
                    } catch (ex: Exception) {
                        // Upload errors are logged and clear the flag, never passed to the caller.
                        Log.e(tag, "unable to upload database for support", ex)
                        flagHandler.setFlag(false)
                    }
                }
            }
        }

        // This is reached only if report did not throw, so a reporting failure leaves the flag
        // unset and a later call uploads again.
        flagHandler.setFlag(true)
    }


    /**
     * Use this function to reset the support flag.
     */
    fun resetSupportFlag() = flagHandler.setFlag(false)

}

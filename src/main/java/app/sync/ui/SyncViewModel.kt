/*
 * Reports a sync issue and, only while a support flag is unset, uploads the given database files
 * on the supplied dispatcher. The flag sits behind SyncSupportFlags, and the reporter, uploader
 * and dispatcher are all passed in. disableSyncSupport clears the flag so that the next report
 * uploads again.
 */
package app.sync.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.functional.MapSuspendFunction
import com.belvania.fieldtrials.sync.api.data.BaseSyncRequest
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SyncViewModel(
    private val databaseUploader: MapSuspendFunction,
    private val flagHandler: SyncSupportFlags,
    private val issueReporter: SyncIssueReporter,
    private val dispatcher: CoroutineDispatcher,
) : ViewModel() {
    private val tag = "SyncViewModel"

    fun submitSupportReport(databaseFiles: Map<File, String>, userInfo: BaseSyncRequest, issue: String) {
        // The issue is reported on every call, whether or not an upload follows.
        issueReporter.reportIssue(userInfo, issue)
        if (!flagHandler.isSyncSupported()) {
            viewModelScope.launch {
                withContext(dispatcher) {
                    try {
                        // Keys are converted from File to their path string, so File("a/b.db")
                        // becomes "a/b.db"; the values pass through unchanged.
                        databaseUploader(
                            databaseFiles.mapKeys { (path, _) -> path.path }
                        )
                    } catch (e: Exception) {
                        SentryLogcatAdapter.e(tag, "unable to upload database for support", e)
                        flagHandler.setSyncSupported(false)
                    }
                }
            }
        }
        // The flag is set right after launch and before the upload finishes; a failed upload
        // clears it again. A repeat call skips the upload until disableSyncSupport resets it.
        flagHandler.setSyncSupported(true)
    }

    fun disableSyncSupport() {
        flagHandler.setSyncSupported(false)
    }
}

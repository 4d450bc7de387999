package app.sync.ui

import com.belvania.fieldtrials.sync.api.data.BaseSyncRequest

/**
 * Reports an unexpected sync failure with the device and app details of userInfo.
 */
interface SyncIssueReporter {
    fun reportIssue(userInfo: BaseSyncRequest, issue: String)
}

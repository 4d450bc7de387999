/*
 * Declares reporting of a sync issue together with its request data; implementations may throw
 * JsonProcessingException.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.sync

import com.fasterxml.jackson.core.JsonProcessingException
import com.belvania.fieldtrials.sync.api.data.BaseSyncRequest

interface SyncIssueReporter {

    @Throws(JsonProcessingException::class)
    fun report(userInfo: BaseSyncRequest, issue: String)

}

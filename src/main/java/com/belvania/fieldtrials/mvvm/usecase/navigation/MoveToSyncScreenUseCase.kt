/*
 * Starts the sync activity by way of the storage warning use case, handing it the activity, a
 * label and the router call as a callback.
 */
package com.belvania.fieldtrials.mvvm.usecase.navigation

import android.annotation.SuppressLint
import android.app.Activity
import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.usecase.ShowStorageWarningUseCase

internal class MoveToSyncScreenUseCase(
    private val router: Router,
    private val showStorageWarningUseCase: ShowStorageWarningUseCase
) {
    @SuppressLint("CheckResult")
    fun execute(activity: Activity) {
        // The router call is inside the lambda, so it runs only when the warning use case invokes
        // it.
        showStorageWarningUseCase.execute(activity, "before_v2_sync") {
            router.startSyncActivity()
        }
    }
}

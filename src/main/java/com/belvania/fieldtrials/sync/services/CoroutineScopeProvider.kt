/*
 * Builds scopes that run on the main dispatcher, each with its own Job, so cancelling one leaves
 * the others running.
 */
package com.belvania.fieldtrials.sync.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

object CoroutineScopeProvider {
    fun createScope(): CoroutineScope {
        return CoroutineScope(Dispatchers.Main + Job())
    }
    
    fun cancelScope(scope: CoroutineScope) {
        scope.cancel()
    }
}

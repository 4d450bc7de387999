/*
 * Keeps the OkHttp calls currently in flight so they can be cancelled together; add, remove and
 * clear lock on the list itself.
 */
package com.belvania.fieldtrials.sync

import com.belvania.fieldtrials.sync.infrastructure.TaskTracker
import okhttp3.Call

internal class RequestTracker :
    TaskTracker<Call> {
    private val calls = mutableListOf<Call>()

    override fun addTask(item: Call) {
        synchronized(calls) {
            calls.add(item)
        }
    }

    override fun removeTask(item: Call) {
        synchronized(calls) {
            calls.remove(item)
        }
    }

    /**
     * Returns the live list without locking; a caller that iterates it should lock on it, as
     * SyncRequestHandler.cancel does.
     */
    override fun tasks(): List<Call> = calls

    override fun clear() { synchronized(calls) { calls.clear() } }
}

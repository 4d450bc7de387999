/*
 * Keeps a list of running OkHttp calls: onStarted adds one and onCompleted removes it, each while
 * holding the list's own lock.
 */
package app.sync.core

import app.sync.contract.CallTracker
import okhttp3.Call

/**
 * Keeps the calls that are currently in flight.
 */
class InFlightCallTracker : CallTracker<Call> {

    private val inFlightCalls: MutableList<Call> = ArrayList()

    override fun onStarted(call: Call) {
        addCall(call)
    }

    override fun onCompleted(call: Call) {
        removeCall(call)
    }

    private fun addCall(call: Call) {
        synchronized(inFlightCalls) {
            inFlightCalls.add(call)
        }
    }

    private fun removeCall(call: Call) {
        synchronized(inFlightCalls) {
            // Removes only the first equal entry, and does nothing if the call is not in the list.
            inFlightCalls.remove(call)
        }
    }
}

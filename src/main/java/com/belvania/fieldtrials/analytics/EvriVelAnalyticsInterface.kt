/*
 * App-facing analytics contract taking typed events; logTask wraps a block and returns its result.
 */
package com.belvania.fieldtrials.analytics

import android.content.Context

interface EvriVelAnalyticsInterface {
    fun initialize(context: Context)
    fun setUserId(userId: String?)

    fun logEvent(event: AnalyticEvents)

    fun <T> logTask( event: AnalyticEvents, task: () -> T): T
}

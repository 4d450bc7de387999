/*
 * Per-backend contract: set up with a context, tag a user, log named events.
 */
package com.belvania.fieldtrials.analytics

import android.content.Context

interface AnalyticsInterface {
    fun initialize(context: Context)
    fun setUserId(userId:String?)

    fun logEvent(eventName: String, parameters: Map<String,Any?>)
}

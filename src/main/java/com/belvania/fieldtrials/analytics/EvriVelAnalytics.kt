/*
 * Fans each call out to two backends in order, amplitude first, then googleAnalytics, and adds
 * timing around tasks. logTask logs a start event, runs the block, then logs either an end event
 * with elapsed milliseconds or a failed event carrying the exception message before rethrowing.
 * Backends receive only the event's name and parameter map.
 */
package com.belvania.fieldtrials.analytics

import android.content.Context
import android.util.Log
import io.sentry.Sentry

open class EvriVelAnalytics(amplitude: AnalyticsInterface, googleAnalytics: AnalyticsInterface) : EvriVelAnalyticsInterface {
    private val TAG = this::class.java.simpleName
    private val analyticsInterfaces: List<AnalyticsInterface> = listOf(amplitude, googleAnalytics)


    override fun initialize(context: Context) {
        analyticsInterfaces.forEach {
            it.initialize(context)
        }
    }

    override fun setUserId(userId: String?) {
        analyticsInterfaces.forEach {
            it.setUserId(userId)
        }
    }

    override fun logEvent(event: AnalyticEvents){
        analyticsInterfaces.forEach {
            it.logEvent(event.eventName, event.parameters)
        }
    }

    /**
     * Example: event sync_upload yields sync_upload_start, then sync_upload_end with time such as
     * 1200, or sync_upload_failed with reason set to the message, which may be null. The +
     * operator builds new maps, so the event's own parameters never gain task_state or time.
     */
    override fun <T> logTask(event: AnalyticEvents, task: () -> T): T {
        val startTime = System.currentTimeMillis()
        analyticsInterfaces.forEach {
            it.logEvent(event.eventName + "_start", event.parameters + mapOf("task_state" to "start"))
        }

        return try {
            val result = task()
            val endTime = System.currentTimeMillis()
            analyticsInterfaces.forEach {
                it.logEvent(event.eventName + "_end", event.parameters + mapOf("time" to (endTime - startTime), "task_state" to "end"))
            }
            result
        } catch (e: Exception) {
            analyticsInterfaces.forEach {
                it.logEvent(event.eventName + "_failed",event.parameters + mapOf("task_state" to "failed", "reason" to e.message ))
            }
            Sentry.addBreadcrumb(event.eventName + "_failed")
            throw e
        }
    }

    /**
     * Logs the two error events at error level and every other event at debug level, tagged with
     * the class's simple name.
     */
    private fun debugLocalLog(event: AnalyticEvents){
        when (event){
            is AnalyticEvents.TaskEvent -> Log.d(TAG, "TaskEvent: ${event.eventName} ${event.parameters}")
            is AnalyticEvents.ScreenOpened -> Log.d(TAG, "ScreenOpened: ${event.eventName} ${event.parameters}")
            is AnalyticEvents.ShowStorageWarning -> Log.d(TAG, "ShowStorageWarning: ${event.eventName} ${event.parameters}")
            is AnalyticEvents.TapEvent -> Log.d(TAG, "TapEvent: ${event.eventName} ${event.parameters}")
            is AnalyticEvents.UserLifecycleEvent -> Log.d(TAG, "UserLifecycleEvent: ${event.eventName} ${event.parameters}")
            is AnalyticEvents.UserMessageEvent -> Log.d(TAG, "UserMessageEvent: ${event.eventName} ${event.parameters}")
            is AnalyticEvents.GetStorageError -> Log.e(TAG, "GetStorageError: ${event.eventName} ${event.parameters}")
            is AnalyticEvents.ErrorEvent -> Log.e(TAG, "ErrorEvent: ${event.eventName} ${event.parameters}")
        }
    }
}

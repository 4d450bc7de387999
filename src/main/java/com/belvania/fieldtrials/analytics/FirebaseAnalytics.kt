/*
 * Firebase backend. initialize must run before any other call, because the lateinit instance
 * otherwise throws UninitializedPropertyAccessException. Events are sent by converting the
 * parameter map into a Bundle.
 */
package com.belvania.fieldtrials.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics as GoogleFirebaseAnalytics

class FirebaseAnalytics : AnalyticsInterface {
    private lateinit var firebaseAnalytics: GoogleFirebaseAnalytics

    override fun initialize(context: Context) {
        firebaseAnalytics = GoogleFirebaseAnalytics.getInstance(context)
    }

    /**
     * Sets both Firebase's own user id and a user_id user property, so null clears both.
     */
    override fun setUserId(userId:String?) {
        firebaseAnalytics.setUserId(userId)
        firebaseAnalytics.setUserProperty("user_id", userId)
    }

    override fun logEvent(
        eventName: String,
        parameters: Map<String, Any?>,
    ) {
        firebaseAnalytics.logEvent(eventName, parameters.mapToBundle())
    }

    /**
     * Known primitives keep their type; anything else, such as the ScreenName or EventType enums,
     * becomes its toString, so EventType.NAVIGATION is sent as "NAVIGATION". Null values are
     * stored as a null string.
     */
    private fun Map<String, Any?>.mapToBundle(): Bundle = Bundle().apply {
        forEach { (key, value) ->
            when (value) {
                null -> putString(key, null)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Double -> putDouble(key, value)
                is String -> putString(key, value)
                else -> putString(key, value.toString())
            }
        }
    }
}

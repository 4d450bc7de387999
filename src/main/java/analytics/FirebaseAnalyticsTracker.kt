/*
 * Sends the user id and events to Firebase Analytics, converting parameter maps into a Bundle.
 * initialize must run before setUserId or trackEvent, otherwise the lateinit instance throws.
 */
package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsTracker : AnalyticsTracker {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private fun Map<String, Any?>.toBundle(): Bundle {
        val bundle = Bundle()
        val map = this
        for ((key, value) in map) {
            // Types without a matching Bundle putter, such as the category value stored under
            // event_type, are stored as their toString text.
            when (value) {
                null -> bundle.putString(key, null)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is String -> bundle.putString(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    override fun setUserId(userId: String?) {
        firebaseAnalytics.setUserId(userId)
        // The same id is set both as the analytics user id and as a user property named user_id.
        firebaseAnalytics.setUserProperty("user_id", userId)
    }

    override fun initialize(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    override fun trackEvent(eventName: String, parameters: Map<String, Any?>) {
        firebaseAnalytics.logEvent(eventName, parameters.toBundle())
    }
}

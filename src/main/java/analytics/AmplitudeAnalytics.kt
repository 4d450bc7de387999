/*
 * Sends the user id and events to Amplitude. The client is built in initialize only when the key
 * is non-empty, so before that, or with an empty key, the null-safe calls do nothing.
 */
package analytics

import android.content.Context
import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration
import com.amplitude.android.autocaptureOptions

class AmplitudeAnalytics(
    private val apiKey: String
) : AnalyticsTracker {
    private var amplitude: Amplitude? = null

    override fun setUserId(userId: String?) {
        amplitude?.setUserId(userId)
    }

    override fun initialize(context: Context) {
        // Besides explicit trackEvent calls, the SDK also records sessions, app lifecycle, deep
        // links and screen views on its own.
        if(apiKey.isNotEmpty())
        amplitude = Amplitude(Configuration(
            apiKey = apiKey,
            context = context,
            autocapture = autocaptureOptions {
                +sessions
                +appLifecycles
                +deepLinks
                +screenViews
            }
        ))
    }

    override fun trackEvent(eventName: String, parameters: Map<String, Any?>) {
        amplitude?.track(eventName, parameters)
    }
}

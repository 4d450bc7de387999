package analytics

import android.content.Context
import q4.a_2
import q4.f_2
import q4.h_2

class AmplitudeAnalytics(
    private val apiKey: String
) : AnalyticsTracker {
    private var amplitude: a_2? = null

    override fun setUserId(userId: String?) {
        amplitude?.F(userId)
    }

    override fun initialize(context: Context) {
        // With an empty key the tracker stays null, so setUserId and trackEvent then do nothing.
        if(apiKey.isNotEmpty())
        amplitude = a_2(h_2(
            apiKey = apiKey,
            context = context,
            autocapture = f_2.a {
                f(b())
                f(d())
                f(c())
                f(e())
            }
        ))
    }

    override fun trackEvent(eventName: String, parameters: Map<String, Any?>) {
        amplitude?.H(eventName, parameters)
    }
}

package com.belvania.fieldtrials.notify

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.AppSteps
import com.belvania.fieldtrials.StubBackend
import com.google.android.gms.measurement.api.AppMeasurementSdk
import java.util.Collections
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Analytics: the events the app sends to its event sink (CompositeAnalytics: Amplitude, off without an
 * API key, and Firebase Analytics) reach Firebase Analytics, the real package, seen through its own event listener:
 * the main screen's screen_opened (with the current tenant), and the timing the request logger adds to each server answer it parses.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsJobTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun eventsReachFirebaseAnalytics() {
        val logged = Collections.synchronizedList(mutableListOf<Pair<String, Bundle>>())
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener { origin, name, params, _ ->
            if (origin == "app") logged += name to params
        }
        val main = Intent(AppSteps(compose).toMainScreen()).apply { removeExtra("startSync") }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<Activity>(main).use {
            compose.waitUntil(AppSteps.TIMEOUT) {
                shadowOf(Looper.getMainLooper()).idle()
                synchronized(logged) {
                    logged.any { (name, params) -> name == "screen_opened" && params.getString("screen_name") == "TRIAL_LIST_COMMON" &&
                            params.getString("event_type") == "NAVIGATION" && params.getString("tenant") == "acme" } &&
                    logged.any { (name, params) -> name == "parse_response_json_perf" && params.get("success").toString() == "1" &&
                            params.getString("url") == "api/v2/tenants/acme/trials/" }
                }
            }
        }
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}

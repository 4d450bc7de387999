package com.belvania.fieldtrials.overview

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.router.OverviewRouterActivity
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * Issue 8, the overview: the visit the site selection opens (OverviewRouterActivity with the trial, site and
 * visit) loads the site's grid (ObservationPresenter over TrialDataController and the v1 store) and shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class OverviewJobTest {

    private lateinit var screen: ActivityScenario<Activity>

    private fun openVisit() {
        SyncedTrial.seedSharedStore()
        SyncedTrial.seedV1Store()
        val intent = Intent(ApplicationProvider.getApplicationContext(), OverviewRouterActivity::class.java)
            .putExtra("trial_id", SyncedTrial.TRIAL).putExtra("site_id", "d-site-1").putExtra("visit_id", "v-1")
        screen = ActivityScenario.launch(intent)
        waitUntil { texts().contains("North field observations") }
    }

    /** Lets the main thread run what the app posted, with the clock moving so that views get laid out. */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "not shown; the screen holds:\n" + dump() }
            idle()
        }
    }

    private fun <T> onScreen(block: (Activity) -> T): T {
        var result: T? = null
        screen.onActivity { result = block(it) }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts() = onScreen { a -> views(a.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() } }
    private fun dump() = onScreen { a -> views(a.window.decorView).joinToString("\n") { v ->
        v.javaClass.simpleName + "#" + (if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else "") +
            ((v as? TextView)?.let { " '" + it.text + "'" } ?: "") + if (v.isShown) "" else " (hidden)" } }

    @Test
    fun `the overview of a site's visit loads the site's grid`() {
        openVisit()
        assertTrue(texts().contains("North field"))
        screen.close()
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}

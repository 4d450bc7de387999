/*
 * Provides a lazily created TrialExpiryTimer whose flag says whether to warn about old data still
 * waiting to upload. When asked for the flag, the private flag source calls checkDate with a
 * shared IO scope, the injected repository and a cutoff one day back, and it passes the result to
 * the consumer.
 */
package app.trial2

import androidx.core.util.Consumer
import app.events.callbacks.EventListener as UploadRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.java.KoinJavaComponent.inject
import siteselection.checkDate
import java.util.Date

object OldDataWarning {
    /**
     * The SupervisorJob keeps one failed check from cancelling the scope for later checks.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private class OldDataWarningFlag
        : TrialExpiryTimer.FlagSource {
        private val repository: UploadRepository by inject(UploadRepository::class.java)

        override fun getKey(): String {
            return "can_warn_old_data_to_upload"
        }

        override fun fetchFlag(setWarn: Consumer<Any?>) {
            // 86,400,000 ms is 24 hours, so the cutoff is exactly one day before the current
            // instant.
            val yesterday = Date(Date().time - 86_400_000)
            checkDate(
                scope,
                repository,
                yesterday
            ) {
                // If checkDate passes null, the !! throws a NullPointerException instead of
                // calling the consumer.
                setWarn.accept(it!!)
            }
        }
    }

    val manager by lazy {
        TrialExpiryTimer(
            OldDataWarningFlag()
        )
    }
}

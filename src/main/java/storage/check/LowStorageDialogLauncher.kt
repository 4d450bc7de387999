/*
 * Checks free storage and, when space is short, records an analytics event and shows a storage
 * alert over the given activity. onDismiss is called directly on each path that shows no dialog.
 * Those paths are enough space, no activity, a finishing activity, or a failed check.
 */
package storage.check

import android.app.Activity
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import com.belvania.fieldtrials.mvvm.persistence.StorageChecker
import com.belvania.fieldtrials.mvvm.persistence.StorageRetrievalError
import com.belvania.fieldtrials.views.alerts.StorageAlert

class LowStorageDialogLauncher(
    private val storageChecker: StorageChecker,
    private val analytics: AnalyticsEventSink,
) {
    private val originKey = "origin"

    fun show(
        activity: Activity?,
        origin: String,
        onDismiss: () -> Unit,
    ) {
        // Each event gets its own mutable copy of this map, so the error path can add a reason
        // without changing the base.
        val baseAnalytics = mapOf<String, Any?>(originKey to origin)
        try {
            if (!storageChecker.hasEnoughSpace()) {
                // This is tracked before the activity is checked, so it is recorded even when no
                // dialog appears.
                analytics.trackEvent(AnalyticEvent.LowStorageEvent(baseAnalytics.toMutableMap()))
                activity?.let { safeActivity ->
                    val dialog = StorageAlert.create(safeActivity, onDismiss)
                    // The dialog is created before this check, but it is shown only while the
                    // activity is not finishing.
                    if (!safeActivity.isFinishing) {
                        dialog.show()
                    } else {
                        onDismiss()
                    }
                } ?: onDismiss()
            } else {
                onDismiss()
            }
        } catch (error: StorageRetrievalError) {
            analytics.trackEvent(
                AnalyticEvent.StorageErrorEvent((baseAnalytics + ("reason" to "retrieval_error")).toMutableMap())
            )
            onDismiss()
        }
    }
}

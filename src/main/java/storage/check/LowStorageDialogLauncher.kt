package storage.check

import dialogs.DialogFactory
import android.app.Activity
import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import database.StorageChecker
import database.StorageException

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
        // Every event from this call carries the caller's origin.
        val baseAnalytics = mapOf(originKey to origin)
        try {
            if (!storageChecker.isLowStorage()) {
                analytics.trackEvent(AnalyticEvent.LowStorageEvent(baseAnalytics))
                // With no activity, onDismiss runs at once so the caller still continues.
                activity?.let { safeActivity ->
                    val dialog = DialogFactory.createLowStorageDialog(safeActivity, onDismiss)
                    // The dialog is created first but shown only while the activity is not
                    // finishing.
                    if (!safeActivity.isFinishing) {
                        dialog.show()
                    }
                } ?: onDismiss()
            } else {
                onDismiss()
            }
        } catch (error: StorageException) {
            analytics.trackEvent(
                AnalyticEvent.StorageErrorEvent(baseAnalytics + ("reason" to "retrieval_error"))
            )
            onDismiss()
        }
    }
}

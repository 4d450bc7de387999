package com.belvania.fieldtrials.mvvm.usecase

import android.app.Activity

import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.mvvm.persistence.StorageCheckerInterface
import com.belvania.fieldtrials.mvvm.persistence.StorageRetrievalError
import com.belvania.fieldtrials.views.alerts.StorageAlert

/**
 * Launch the Storage alert to inform the user that the storage is running out of empty space.
 */
class ShowStorageWarningUseCase(
    private val storageChecker: StorageCheckerInterface,
    private val analytics: EvriVelAnalyticsInterface
) {

    private val originParam = "origin"

    /**
     * @param activity: the activity to show the alert on
     * @param origin: where the alert is being triggered
     * @param onDismiss: the listener notified when the alert is dismissed
     */
    fun execute(activity: Activity?, origin: String, onDismiss: () -> Unit = {}) {
        try {
            // With enough space, nothing is logged and the caller continues at once.
            if (storageChecker.hasEnoughSpace()) {
                onDismiss.invoke()
                return
            }
            // Logged before the activity check, so low storage is recorded even when no alert can
            // be shown.
            analytics.logEvent(AnalyticEvents.ShowStorageWarning(mutableMapOf(originParam to origin)))

            if (activity == null) {
                onDismiss.invoke()
                return
            }
            // From here onDismiss belongs to the alert, unless the activity is already finishing.
            val dialog = StorageAlert.create(activity, onDismiss)
            if (!activity.isFinishing) {
                dialog.show()
            } else {
                onDismiss.invoke()
            }
        } catch (e: StorageRetrievalError) {
            // A failed storage read is logged with its reason and does not block the caller.
            analytics.logEvent(AnalyticEvents.GetStorageError(mutableMapOf(originParam to origin, "reason" to "retrieval_error")))
            onDismiss.invoke()
        }
    }
}

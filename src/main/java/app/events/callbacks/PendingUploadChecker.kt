package app.events.callbacks

import app.inappmessaging.storage.AckHolder
import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.DeliveryDao
import app.inappmessaging.storage.ProgressDao
import app.inappmessaging.storage.StoreDao
import app.inappmessaging.storage.SyncDao
import kotlinx.datetime.Instant

/**
 * Whether data still waits for upload: visits, fact logs, extra logs, plots, dimensions or
 * feedback not yet synced. The stores run their queries on the caller's thread.
 */
class PendingUploadChecker(
    private val visitStore: StoreDao,
    private val factLogStore: ProgressDao,
    private val extraLogStore: AckHolder,
    private val plotStore: AnalyticsDao,
    private val dimensionStore: SyncDao,
    private val feedbackStore: DeliveryDao,
) : EventListener {
    /** Answers true when anything is pending sync. */
    override fun onEvent(listener: (Boolean) -> Unit) {
        listener(
            visitStore.isOpen() || factLogStore.isComplete() || extraLogStore.isAcked() ||
                plotStore.isAnalyticsReady() || dimensionStore.isSyncing() || feedbackStore.isDelivered()
        )
    }

    /** Answers true when something pending sync was changed before [data]. */
    override fun onEventWithData(data: Instant, listener: (Boolean) -> Unit) {
        listener(
            visitStore.matches(data) || factLogStore.matches(data) || extraLogStore.matches(data) ||
                plotStore.matches(data) || dimensionStore.matches(data) || feedbackStore.matches(data)
        )
    }
}

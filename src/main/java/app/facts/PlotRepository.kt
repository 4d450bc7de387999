package app.facts

import kotlinx.datetime.Instant
import app.inappmessaging.storage.DeliveryDao
import app.models.FeedbackModel
import app.trial3.FeedbackQueries

/**
 * Implements DeliveryDao over FeedbackQueries. Rows are written from FeedbackModel and read back
 * through toPlot().
 */
class PlotRepository(
    private val queries: FeedbackQueries,
) : DeliveryDao {

    // Nothing is cached in front of the Feedback table; its queries' listeners are told to read again.
    override fun clearCache() = queries.notifyTable()

    override fun replaceAll(items: List<*>) {
        // All inserts share one transaction, so one failing row rolls back the whole batch. An
        // empty list writes nothing.
        queries.transaction {
            items.map { it as FeedbackModel }.forEach {
                queries.insertFeedback(
                    it.id,
                    it.message,
                    it.userEmail,
                    it.state,
                    it.createdTimestamp,
                )
            }
        }
    }

    override fun matches(date: Instant) = queries.hasPendingSyncBeforeDate(date).executeAsOne()
    override fun isDelivered() = queries.hasPendingSync().executeAsOne()
    override fun snapshot() = queries.getForSync()
        .executeAsList()
        .map { it.toPlot() }

    override fun getAll() = queries.selectAll()
        .executeAsList()
        .map { it.toPlot() }

    override fun clear() = queries.deleteAll()

    /** Claimed (preparing) rows become synced. */
    override fun refresh() = queries.markSynced()

    /** Every unsynced row is claimed for the next sync. */
    override fun close() = queries.markPreparingForSync()
}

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

    override fun replacePlots(values: List<FeedbackModel>) {
        // All inserts share one transaction, so one failing row rolls back the whole batch. An
        // empty list writes nothing.
        queries.transaction {
            values.forEach {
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

    override fun matches(date: Instant) = queries.pendingSyncBeforeDateQuery(date).executeAsOne()
    override fun isDelivered() = queries.hasPendingSyncQuery().executeAsOne()
    override fun getPlots() = queries.feedbackForSyncQuery()
        .executeAsList()
        .map { it.toPlot() }

    override fun markPreparedAsSynced() = queries.markPreparedAsSynced()
    override fun markUnsyncedAsPreparing() = queries.markUnsyncedAsPreparing()
}

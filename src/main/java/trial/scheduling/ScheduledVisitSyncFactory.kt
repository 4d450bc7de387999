/*
 * Builds a TrialVisitCache for a given list of trial ids, with every cache receiving this
 * factory's two stores and logger.
 */
package trial.scheduling

import analytics.tracking.Logger
import app.data2.VisitSummarySource
import app.inappmessaging.storage.ExperimentDao
import app.inappmessaging.storage.ImpressionDao
import app.trial4.TrialVisitCache

class ScheduledVisitSyncFactory(
    private val scheduledVisitStore: ImpressionDao,
    private val trialStore: ExperimentDao,
    private val logger: Logger,
) {
    /**
     * The ids are passed through unchecked, so an empty list still yields a cache.
     */
    fun create(trialIds: List<Int>): VisitSummarySource {
        return TrialVisitCache(
            scheduledVisitStore = scheduledVisitStore,
            trialStore = trialStore,
            trialIds = trialIds,
            logger = logger,
        )
    }
}

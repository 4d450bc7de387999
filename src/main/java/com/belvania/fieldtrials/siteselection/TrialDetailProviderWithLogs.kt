/*
 * Adds analytics logging around another TrialDetailProviderInterface while keeping the same
 * interface, so callers can use either one. Each override builds an AnalyticEvents.TaskEvent with
 * an operation name and the trial id or ids as parameters. It then passes that event to
 * analytics.logTask along with a lambda that forwards the same arguments to the wrapped provider.
 * Each method returns whatever logTask returns for that lambda.
 */
package com.belvania.fieldtrials.siteselection

import com.google.common.collect.SetMultimap
import com.belvania.fieldtrials.analytics.AnalyticEvents
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit

class TrialDetailProviderWithLogs(
    private val trialDetailProvider: TrialDetailProviderInterface,
    private val analytics: EvriVelAnalyticsInterface
) : TrialDetailProviderInterface {
    /**
     * The return type is inferred from logTask, so it follows logTask's signature and not the
     * wrapped provider's.
     */
    override fun hasScheduledVisits(trialId: String) = analytics.logTask(
        AnalyticEvents.TaskEvent(
            "has_scheduled_visits",
            mutableMapOf("trial_id" to trialId)
        )
    ) { trialDetailProvider.hasScheduledVisits(trialId) }

    /**
     * The whole trial id list goes into the event map as one value under "trial_ids".
     */
    override fun getScheduledVisits(trialIds: List<String>) = analytics.logTask(
        AnalyticEvents.TaskEvent(
            "get_scheduled_visits",
            mutableMapOf("trial_ids" to trialIds)
        )
    ) { trialDetailProvider.getScheduledVisits(trialIds) }

    /**
     * The two getSites overloads log different event names ("get_sites_for_trial" and
     * "get_sites_for_trial_list"), so logs can tell a single-trial call from a list call.
     */
    override fun getSites(trialId: String) = analytics.logTask(
        AnalyticEvents.TaskEvent(
            "get_sites_for_trial",
            mutableMapOf("trial_id" to trialId)
        )
    ) { trialDetailProvider.getSites(trialId) }

    override fun getSites(trialIds: List<String>) = analytics.logTask(
        AnalyticEvents.TaskEvent(
            "get_sites_for_trial_list",
            mutableMapOf("trial_ids" to trialIds)
        )
    ) { trialDetailProvider.getSites(trialIds) }

    override fun isSiteCreationAllowed(trialId: String) = analytics.logTask(
        AnalyticEvents.TaskEvent(
            "is_site_creation_allowed",
            mutableMapOf("trial_id" to trialId)
        )
    ) { trialDetailProvider.isSiteCreationAllowed(trialId) }
}

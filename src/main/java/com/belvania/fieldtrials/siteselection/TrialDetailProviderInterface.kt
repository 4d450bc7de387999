/*
 * Declares trial lookups for site selection: scheduled visits for several trials, sites for one
 * trial as a list or for many as a multimap, and two yes-or-no checks.
 */
package com.belvania.fieldtrials.siteselection

import com.google.common.collect.SetMultimap
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit

interface TrialDetailProviderInterface {
    fun getScheduledVisits(trialIds: List<String>): List<ScheduledVisit>

    fun getSites(trialId: String): List<SiteRepresentation>

    fun getSites(trialIds: List<String>): SetMultimap<String, SiteRepresentation>

    fun hasScheduledVisits(trialId: String): Boolean

    fun isSiteCreationAllowed(trialId: String): Boolean
}

/*
 * Declares read queries over trials. Most take a list of trial ids and return counts or dataset
 * ids as lists, maps, sets or a Multimap. Only getDisabledPlotsCount targets a single trial,
 * dataset, scheduled visit and site.
 */
package com.elberix.evrivel.quicktrialscore.trial

import com.elberix.evrivel.quicktrialscore.utils.VisitCountQueryResult

interface TrialManager {

    fun getVisitsCount(trialIds: List<String>): List<VisitCountQueryResult>

    fun getMasterDatasetIds(trialIds: List<String>): Map<String, String>

    fun getSiteDatasetIds(trialIds: List<String>): Set<String>

    fun getPlotDatasetIds(trialIds: List<String>): Set<String>

    /**
     * Keys pair a string with a nullable string, and each key can hold several string-and-count
     * pairs.
     */
    fun getObservationCount(trialIds: List<String>): Multimap<Pair<String, String?>, Pair<String, Int>>

    fun getPlotCounts(trialIds: List<String>): Map<Pair<String, String?>, Int>

    fun getNonPlotCombinationCounts(trialIds: List<String>): Map<String, Int>

    fun getDisabledPlotsCount(
        trialId: String,
        datasetId: String,
        scheduledVisitId: String,
        siteId: String
    ): Int

}

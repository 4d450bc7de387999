/*
 * Declares Int-returning counts within a trial, scoped by a dataset, by one scheduled visit with
 * sites, or by several visits with sites, plus a Boolean site check.
 */
package com.elberix.evrivel.quicktrialscore.counter

interface TotalMeasurementsCounter {

    fun count(
        trialId: String,
        datasetId: String
    ): Int

    fun count(
        trialId: String,
        scheduledVisitId: String,
        siteIds: List<String>,
        singleVisit: Boolean
    ): Int

    fun count(
        trialId: String,
        scheduledVisitIds: List<String>,
        siteIds: List<String>
    ): Int

    fun hasSites(
        trialId: String,
        scheduledVisitId: String
    ): Boolean
}

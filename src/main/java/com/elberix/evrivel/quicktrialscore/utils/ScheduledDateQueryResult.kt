/*
 * One row pairing a scheduled visit and its site with a date string.
 */
package com.elberix.evrivel.quicktrialscore.utils

data class ScheduledDateQueryResult(
    val scheduledVisitId: String,
    val siteId: String,
    val date: String
)

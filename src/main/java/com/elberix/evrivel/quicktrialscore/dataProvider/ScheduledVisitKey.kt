/*
 * Map key pairing a scheduled visit id with a site id; equality compares both.
 */
package com.elberix.evrivel.quicktrialscore.dataProvider

data class ScheduledVisitKey(
    val scheduledVisitId: String,
    val siteId: String
)

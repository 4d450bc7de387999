/*
 * Holds a scheduled visit's minimum and actual visit counts; the site ID may be null.
 */
package com.elberix.evrivel.quicktrialscore.utils

data class VisitCountQueryResult(
    val scheduledVisitId: String,
    val minVisitCount: Int,
    val siteId: String?,
    val visitCount: Int
)

/*
 * One row of plot counts for a trial, with an optional site.
 */
package com.elberix.evrivel.quicktrialscore.utils

data class PlotCountQueryResult(val trialId: String, val siteId: String?, val count: Int)

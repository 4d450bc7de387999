/*
 * Declares the sink through which AnalyticEvent values get logged.
 */
package com.elberix.evrivel.quicktrialscore.analytics

interface AnalyticService {

    fun log(event: AnalyticEvent)
}

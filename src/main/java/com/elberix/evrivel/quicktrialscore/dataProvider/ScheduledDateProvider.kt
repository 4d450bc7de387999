/*
 * Supplies the date a scheduled visit is expected on, optionally for one site.
 */
package com.elberix.evrivel.quicktrialscore.dataProvider

import com.elberix.evrivel.quicktrialscore.models.ScheduledVisitModel
import kotlinx.datetime.LocalDate

interface ScheduledDateProvider {

    fun getScheduledDate(scheduledVisit: ScheduledVisitModel, siteId: String?): LocalDate?

}

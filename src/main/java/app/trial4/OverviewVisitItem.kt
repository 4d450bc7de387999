/*
 * List item pairing a row type with an optional site and visit.
 */
package app.trial4

import app.data2.SiteRepresentation
import app.models.OverviewVisitModel

data class OverviewVisitItem(
    val type: RowType,
    val site: SiteRepresentation?,
    val visit: OverviewVisitModel?,
    val isAllVisits: Boolean
) {
    fun key(): String {
        val siteId = site?.siteId
        val visitId = visit?.id
        // A missing site or visit prints as null, for example HEADER_null_null_true_.
        return "${type}_${siteId}_${visitId}_${isAllVisits}_"
    }
}

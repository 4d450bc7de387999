package app.api.requests

/**
 * One row of the scheduled-visit counts: the visits recorded for a scheduled-visit order at a
 * site (null: no site), with that order's minimum visit count.
 */
data class VisitCount(
    val dimensionInternalOrder: Int?,
    val minVisitCount: Int,
    val siteId: String?,
    val count: Int,
)

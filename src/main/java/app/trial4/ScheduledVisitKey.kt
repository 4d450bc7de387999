package app.trial4

// helper key
internal data class ScheduledVisitKey(val scheduledVisitId: Int, val siteId: String)

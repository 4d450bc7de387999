package app.trial4

/**
 * Where a visit row stands in a run of rows with the same date (VisitListItem.getTrialPosition):
 * alone, first, inside or last.
 */
enum class DateViewType {
    SINGLE,
    START,
    MIDDLE,
    END
}

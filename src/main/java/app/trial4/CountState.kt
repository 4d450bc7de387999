package app.trial4

/**
 * Where a scheduled visit's measurements stand: all taken (DONE), not yet due (FUTURE), overdue
 * (LATE), or not known.
 */
enum class CountState {
    DONE,
    FUTURE,
    LATE,
    UNKNOWN,
}

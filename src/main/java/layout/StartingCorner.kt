package layout

/**
 * The grid corner where a trial's plot numbering starts (the trial's startingCorner); value is the
 * text the server and the database store.
 */
enum class StartingCorner(val value: String) {
    TOP_LEFT("top_left"),
    TOP_RIGHT("top_right"),
    BOTTOM_LEFT("bottom_left"),
    BOTTOM_RIGHT("bottom_right"),
}

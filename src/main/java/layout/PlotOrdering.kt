package layout

/**
 * The order in which a trial's plots are numbered across its grid (the trial's walkOrder); value
 * is the text the server and the database store.
 */
enum class PlotOrdering(val value: String) {
    LEFT_RIGHT("left_right"),
    TOP_DOWN("top_down"),
    ZIG_ZAG_HORIZONTAL("zig_zag_horizontal"),
    ZIG_ZAG_VERTICAL("zig_zag_vertical"),
    HORIZONTAL_2ROWS("2rows_horizontal"),
}

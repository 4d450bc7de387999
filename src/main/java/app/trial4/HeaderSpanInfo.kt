/*
 * Positions a HeaderInfo by row, start column and span, with color group.
 */
package app.trial4

data class HeaderSpanInfo(
    val rowIndex: Int,
    val startCol: Int,
    val span: Int,
    val header: HeaderInfo,
    val colorGroup: Int
)

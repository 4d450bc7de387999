/*
 * Indexed row made of spans, each carrying count, color group and start.
 */
package app.trial4

data class HeaderRow(
    val index: Int,
    val spans: List<HeaderSpan>
) {
    data class HeaderSpan(
        val count: Int,
        val colorGroup: Int,
        val startIndex: Int
    )
}

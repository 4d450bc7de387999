/*
 * Two row kinds, each carrying a private integer code.
 */
package app.trial4

enum class RowType(private val code: Int) {
    HEADER(1),
    ITEM(2);

    companion object
}

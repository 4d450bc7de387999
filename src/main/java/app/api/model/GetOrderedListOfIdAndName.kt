/*
 * Pairs an integer id with a name that is never null.
 */
package app.api.model

data class GetOrderedListOfIdAndName(
    val id: Int,
    val name: String
)

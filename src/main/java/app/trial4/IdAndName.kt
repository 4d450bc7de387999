/*
 * Value pair of integer id and name, equal when both match.
 */
package app.trial4

data class IdAndName(
    val id: Int,
    val name: String
)

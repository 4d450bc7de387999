/*
 * Immutable record of one selectable option, holding a numeric value and an optional file name.
 */
package app.inappmessaging.storage

data class SelectableBrameTorOptions(
    val id: String,
    val name: String,
    val value: Double,
    val fileName: String?,
)

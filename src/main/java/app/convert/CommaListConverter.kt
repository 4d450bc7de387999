/*
 * Stores a string list as one comma-joined column value.
 */
package app.convert

import app.cash.sqldelight.ColumnAdapter

object CommaListConverter {

    val converter = object : ColumnAdapter<List<String>, String> {
        private val separator = ","
        override fun encode(value: List<String>): String {
            // For example, listOf("a", "b") encodes to "a,b" and decodes back to the same two
            // items. An item that itself contains a comma comes back split into several items.
            return value.joinToString(separator = separator)
        }

        override fun decode(databaseValue: String): List<String> {
            // A blank column value stands for an empty list
            return if (databaseValue.isBlank()) {
                emptyList()
            } else {
                // Spaces are not trimmed, so "a, b" decodes to "a" and " b".
                databaseValue.split(separator)
            }
        }
    }
}

/*
 * Stores CanopyType as its value string and maps that string back through fromValue.
 */
package app.convert

import app.trait.action.CanopyType
import app.cash.sqldelight.ColumnAdapter

object AnalysisActionConverter {
    val converter = object : ColumnAdapter<CanopyType, String> {
        override fun encode(value: CanopyType): String {
            return value.value
        }

        override fun decode(databaseValue: String): CanopyType {
            // An unknown stored string throws IllegalArgumentException instead of returning null,
            // so a bad row fails as soon as it is read.
            return CanopyType.fromValue(databaseValue)
                ?: throw IllegalArgumentException("invalid analysis action type: $databaseValue")
        }
    }
}

/*
 * Stores AttributeType by its label and reads it back with fromLabel.
 */
package app.convert

import app.models.AttributeType
import app.cash.sqldelight.ColumnAdapter

object KindEnumConverter {
    val converter = object : ColumnAdapter<AttributeType, String> {
        override fun encode(value: AttributeType): String {
            return value.label
        }

        override fun decode(databaseValue: String): AttributeType {
            // An unrecognised label throws IllegalArgumentException, so stored labels must match a
            // known AttributeType.
            return AttributeType.fromLabel(databaseValue)
                ?: throw IllegalArgumentException("invalid type: $databaseValue")
        }
    }
}

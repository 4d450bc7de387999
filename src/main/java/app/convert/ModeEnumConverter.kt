/*
 * Stores MeasurementType2 as its value string and reads it back with fromValue.
 */
package app.convert

import app.models.MeasurementType2
import app.cash.sqldelight.ColumnAdapter

object ModeEnumConverter {
    val converter = object : ColumnAdapter<MeasurementType2, String> {
        override fun encode(value: MeasurementType2): String {
            return value.value
        }

        override fun decode(databaseValue: String): MeasurementType2 {
            // A stored string that fromValue does not know throws IllegalArgumentException when
            // the row is decoded.
            return MeasurementType2.fromValue(databaseValue)
                ?: throw IllegalArgumentException("invalid type: $databaseValue")
        }
    }
}

package app.convert

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.LocalDate

object ParsedValueConverter {
    val converter = object : ColumnAdapter<LocalDate, String> {
        override fun encode(value: LocalDate): String {
            return value.toString()
        }

        override fun decode(databaseValue: String): LocalDate {
            // Values round-trip because LocalDate.parse accepts the ISO text LocalDate.toString writes.
            return LocalDate.parse(databaseValue)
        }
    }
}

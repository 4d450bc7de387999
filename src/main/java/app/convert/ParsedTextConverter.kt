package app.convert

import app.cash.sqldelight.ColumnAdapter
import kotlinx.datetime.Instant

object ParsedTextConverter {
    val converter = object : ColumnAdapter<Instant, String> {
        override fun encode(value: Instant): String {
            return value.toString()
        }

        override fun decode(databaseValue: String): Instant {
            // Values round-trip because Instant.parse accepts the ISO text Instant.toString writes.
            return Instant.parse(databaseValue)
        }
    }
}

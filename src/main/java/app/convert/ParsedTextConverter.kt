package app.convert

import Pg.h_2
import Pg.i_2
import db.query.ColumnAdapter

object ParsedTextConverter {
    val converter = object : ColumnAdapter<h_2, String> {
        override fun encode(value: h_2): String {
            return value.toString()
        }

        override fun decode(databaseValue: String): h_2 {
            // Values round-trip only if i_2.a accepts the text h_2.toString writes.
            return i_2.a(databaseValue)
        }
    }
}

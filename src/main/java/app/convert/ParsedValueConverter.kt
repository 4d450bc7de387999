package app.convert

import Pg.j_2
import Pg.l_2
import db.query.ColumnAdapter

object ParsedValueConverter {
    val converter = object : ColumnAdapter<j_2, String> {
        override fun encode(value: j_2): String {
            return value.toString()
        }

        override fun decode(databaseValue: String): j_2 {
            // Values round-trip only if l_2.a accepts the text j_2.toString writes.
            return l_2.a(databaseValue)
        }
    }
}

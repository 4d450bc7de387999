/*
 * Stores SqlOperation as its keyword and reads it back with fromKeyword.
 */
package app.convert

import app.database.SqlOperation
import app.cash.sqldelight.ColumnAdapter

object FormatTypeConverter {
    val converter = object : ColumnAdapter<SqlOperation, String> {
        override fun encode(value: SqlOperation): String {
            return value.keyword
        }

        override fun decode(databaseValue: String): SqlOperation {
            // A keyword that fromKeyword does not recognise throws IllegalArgumentException, which
            // fails the read of that row.
            return SqlOperation.fromKeyword(databaseValue)
                ?: throw IllegalArgumentException("invalid type $databaseValue")
        }
    }
}

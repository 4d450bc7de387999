/*
 * Stores SyncState as its apiValue string and reads it back with fromApiValue.
 */
package app.convert

import app.models.SyncState
import app.cash.sqldelight.ColumnAdapter

object StateEnumConverter {
    val converter = object : ColumnAdapter<SyncState, String> {
        override fun encode(value: SyncState): String {
            return value.apiValue
        }

        override fun decode(databaseValue: String): SyncState {
            // An apiValue that fromApiValue cannot match throws IllegalArgumentException instead
            // of yielding null.
            return SyncState.fromApiValue(databaseValue)
                ?: throw IllegalArgumentException("invalid state: $databaseValue")
        }
    }
}

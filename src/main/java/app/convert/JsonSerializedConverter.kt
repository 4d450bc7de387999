package app.convert

import app.di.AppModules
import app.cash.sqldelight.ColumnAdapter
import overview.models.ColumnKey

object JsonSerializedConverter {
    val converter = object : ColumnAdapter<ColumnKey, String> {
        override fun encode(value: ColumnKey): String {
            // Both directions use the one shared AppModules format, so changing its settings
            // changes how stored rows must read back.
            return AppModules.appModule.encodeToString(ColumnKey.serializer(), value)
        }

        override fun decode(databaseValue: String): ColumnKey {
            return AppModules.appModule.decodeFromString(ColumnKey.serializer(), databaseValue)
        }
    }
}

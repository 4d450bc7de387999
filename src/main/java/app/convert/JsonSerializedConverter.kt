package app.convert

import app.di.getAppJson
import app.cash.sqldelight.ColumnAdapter
import overview.models.ColumnKey

object JsonSerializedConverter {
    val converter = object : ColumnAdapter<ColumnKey, String> {
        override fun encode(value: ColumnKey): String {
            // Both directions use the one shared app Json (getAppJson), so changing its settings
            // changes how stored rows must read back.
            return getAppJson().encodeToString(ColumnKey.serializer(), value)
        }

        override fun decode(databaseValue: String): ColumnKey {
            return getAppJson().decodeFromString(ColumnKey.serializer(), databaseValue)
        }
    }
}

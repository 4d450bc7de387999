package app.convert

import app.di.getAppJson
import app.cash.sqldelight.ColumnAdapter
import overview.models.TrialPlotKey

object JsonPayloadConverter {
    val converter = object : ColumnAdapter<TrialPlotKey, String> {
        override fun encode(value: TrialPlotKey): String {
            // Encode and decode share the app Json (getAppJson), so its settings decide the stored
            // text.
            return getAppJson().encodeToString(TrialPlotKey.serializer(), value)
        }

        override fun decode(databaseValue: String): TrialPlotKey {
            return getAppJson().decodeFromString(TrialPlotKey.serializer(), databaseValue)
        }
    }
}

package app.convert

import app.di.AppModules
import app.cash.sqldelight.ColumnAdapter
import overview.models.TrialPlotKey

object JsonPayloadConverter {
    val converter = object : ColumnAdapter<TrialPlotKey, String> {
        override fun encode(value: TrialPlotKey): String {
            // Encode and decode share the AppModules format, so its settings decide the stored
            // text.
            return AppModules.appModule.encodeToString(TrialPlotKey.serializer(), value)
        }

        override fun decode(databaseValue: String): TrialPlotKey {
            return AppModules.appModule.decodeFromString(TrialPlotKey.serializer(), databaseValue)
        }
    }
}

package app.database3

import android.content.Context
import app.trial3.AppDatabase2
import j4.d_2

class DriverFactory(private val context: Context) {
    /**
     * Opens "shared-db.db" with the AppDatabase2 schema, so every driver made here shares one
     * file.
     */
    fun createDriver(): d_2 = k4.d_2(
        AppDatabase2.FACTORY.schema(),
        context,
        "shared-db.db"
    )
}

/*
 * Describes itself as the on-disk path of the shared-db.db database, as resolved by the context.
 */
package app.sync.core

import android.content.Context
import app.functional.Describable

class DatabasePathProvider(private val context: Context) : Describable {
    override fun describe(): String {
        return context.getDatabasePath("shared-db.db").path
    }
}

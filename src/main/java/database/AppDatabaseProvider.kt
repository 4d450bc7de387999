/*
 * Builds the Room AppDatabase and registers two schema migrations, 1 to 2 and 2 to 3, that add
 * columns to trial_index and trial_site. Each migration catches SQLException and only logs it, so
 * a failed ALTER still lets migrate return normally.
 */
package database

import android.content.Context
import android.database.SQLException
import android.util.Log
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.belvania.fieldtrials.mvvm.persistence.AppDatabase

class AppDatabaseProvider {
    /**
     * Each call builds a new database instance, so callers should keep the one they get.
     */
    fun getDatabase(context: Context): AppDatabase =

        Room.databaseBuilder(context, AppDatabase::class.java, "evrivel-database.db").addMigrations(migration1_2, migration2_3).build()

    companion object

    class Migration1To2 : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            try {
                db.execSQL(
                    "ALTER TABLE trial_index ADD COLUMN description TEXT DEFAULT NULL",
                )
            } catch (e: SQLException) {
                Log.d("roomQueryLog", "Migration 1_2 failed: ${e.message}")
            }
        }
    }

    class Migration2To3 : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The four ALTERs run in order; a failure skips the ones after it.
            try {
                db.execSQL(
                    "ALTER TABLE trial_index ADD COLUMN cropId TEXT NOT NULL DEFAULT ''",
                )
                db.execSQL(
                    "ALTER TABLE trial_site ADD COLUMN id TEXT NOT NULL DEFAULT ''",
                )
                db.execSQL(
                    "ALTER TABLE trial_site ADD COLUMN customerId TEXT DEFAULT NULL",
                )
                db.execSQL(
                    "ALTER TABLE trial_site ADD COLUMN partnerId TEXT DEFAULT NULL",
                )
            } catch (e: SQLException) {
                Log.d("roomQueryLog", "Migration 2_3 failed: ${e.message}")
            }
        }
    }

    /**
     * Migrations must cover every version step; a later version needs a new Migration added to
     * addMigrations.
     */
    private val migration1_2: Migration = Migration1To2()
    private val migration2_3: Migration = Migration2To3()
}

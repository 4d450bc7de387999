/*
 * Checks the shared database through the app's own Koin module under Robolectric. One test builds
 * a version 7 file by hand with the schema's own migrations, seeds rows, and then lets the
 * Koin-provided SqlDriver open the file, which must upgrade it. The other test checks that the
 * user store from the same graph keeps and clears the signed-in user. Each test starts Koin itself
 * and tearDown stops it.
 */
package app.database2

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.di.AppModules
import android.content.ContentValues
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.inappmessaging.storage.ListenerHolder
import app.models.UserModel
import app.trial3.AppDatabase2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shared store ("shared-db.db") as the app's Koin graph opens it on a new install. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedDatabaseTest {

    @After
    fun tearDown() {
        // Without stopKoin, the next test's startKoin would fail because a global Koin is already
        // running.
        stopKoin()
    }

    /**
     * A shared-db.db of version 7, built by the schema's own steps up to there, holding a synced fact whose photo is
     * still a draft: the app's driver upgrades it to 10, which puts that fact back to draft (step 7), adds
     * MeasurementChoice.isDeleted (step 8) and the analysis-job table (step 9).
     */
    @Test
    fun `an older shared store upgrades through the migrations`() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Callback version 7 stamps user_version 7 on the file. onCreate runs only because the
        // file is new in the fresh Robolectric app, so the empty onUpgrade is not reached.
        val config = SupportSQLiteOpenHelper.Configuration.builder(app).name("shared-db.db").callback(object : SupportSQLiteOpenHelper.Callback(7) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // The driver wraps the same open handle, so the migrations run inside the helper's
                // creation step.
                val driver = AndroidSqliteDriver(db)
                // What AppSchema.create lays down before its steps.
                driver.execute(null, "CREATE TABLE derivedTraitOperation (brameTorId TEXT NOT NULL, operation TEXT NOT NULL, type TEXT NOT NULL)", 0)
                // Migrating from 0 to 7 runs every step up to 7, leaving the old layout without
                // the steps under test.
                AppDatabase2.schema.migrate(driver, 0, 7)
                db.insertRow("Fact", mapOf("id" to "f-photo", "state" to "synced"))
                db.insertRow("Fact", mapOf("id" to "f-plain", "state" to "synced"))
                db.insertRow("Extra", mapOf("id" to "x-1", "state" to "draft", "factId" to "f-photo"))
            }
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }).build()
        // Reading writableDatabase triggers onCreate; closing releases the file so the app's
        // driver can open it next.
        FrameworkSQLiteOpenHelperFactory().create(config).apply { writableDatabase; close() }

        // The app module's driver opens the same file at its current schema version, so the
        // upgrade from 7 happens here.
        val driver = startKoin {
            androidContext(app)
            modules(AppModules.getAppModule())
        }.koin.get<SqlDriver>()

        // Reads the first column of every row as text, so numbers come back as strings such as
        // "10".
        fun query(sql: String) = driver.executeQuery(null, sql, { c ->
            QueryResult.Value(buildList { while (c.next().value) add(c.getString(0)) })
        }, 0).value
        assertEquals(listOf("10"), query("PRAGMA user_version"))
        // Ordered by id, f-photo sorts before f-plain: the fact with a draft extra is back to
        // draft, and the other stays synced.
        assertEquals(listOf("draft", "synced"), query("SELECT state FROM Fact ORDER BY id"))
        // A default of 0 shows the new column exists, and a count of 0 shows the job table exists
        // and starts empty.
        assertEquals(listOf("0"), query("SELECT dflt_value FROM pragma_table_info('MeasurementChoice') WHERE name = 'isDeleted'"))
        assertEquals(listOf("0"), query("SELECT count(*) FROM MeasurementAnalysisJob"))
    }

    /** Inserts a row, filling the table's other required columns without a default. */
    private fun SupportSQLiteDatabase.insertRow(table: String, values: Map<String, Any>) {
        val row = ContentValues()
        // In table_info, column 1 is the name, 3 is notnull and 4 is dflt_value. Each NOT NULL
        // column without a default that the caller did not give is filled with "0", so partial
        // rows do not fail on constraints.
        query("PRAGMA table_info($table)").use { c ->
            while (c.moveToNext()) if (c.getInt(3) == 1 && c.isNull(4) && c.getString(1) !in values) row.put(c.getString(1), "0")
        }
        // Caller values are written as their toString() text.
        values.forEach { (column, value) -> row.put(column, value.toString()) }
        // With CONFLICT_ABORT, a duplicate id or any remaining constraint violation fails the
        // insert instead of being skipped.
        insert(table, android.database.sqlite.SQLiteDatabase.CONFLICT_ABORT, row)
    }

    @Test
    fun `a new install creates the shared store and keeps the signed-in user until it is reset`() {
        val koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(AppModules.getAppModule())
        }.koin
        val userStore = koin.get<ListenerHolder>()

        // Reading back an equal model shows all three fields round-trip; reset must then clear the
        // store to null.
        userStore.setSource(UserModel("u-1", "Ada Field", "ada@example.org"))
        assertEquals(UserModel("u-1", "Ada Field", "ada@example.org"), userStore.get())

        userStore.reset()
        assertNull(userStore.get())
    }
}

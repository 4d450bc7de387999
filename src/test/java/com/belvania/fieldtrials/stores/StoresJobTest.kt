package com.belvania.fieldtrials.stores

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.trials.data.DataSource
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.StubBackend
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.mvvm.persistence.AppDatabase
import com.belvania.fieldtrials.utils.Dao
import com.elberix.evrivel.quicktrialscore.country.CountryViewModel
import com.elberix.evrivel.quicktrialscore.models.CountryModel
import com.j256.ormlite.android.AndroidConnectionSource
import io.sentry.NoOpTransportFactory
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/**
 * The stores as the started app (RobolectricStartApplication) opens them: on a new install each store is
 * created on its own path and version, and the program's own DAOs write and read it back (OrmLite's by the screens'
 * tests); an older OrmLite file goes through the helper's migrations.
 */
@RunWith(RobolectricTestRunner::class)
class StoresJobTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private inline fun <reified T : Any> get(): T = KoinJavaComponent.get(T::class.java)

    private fun versionOf(name: String): Int {
        val file = app.getDatabasePath(name)
        assertTrue("$name exists", file.isFile)
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { it.version }
    }

    @Test
    fun newInstallCreatesEachStoreOnItsPath() {
        // OrmLite: the application's helper (fieldtrials.db) through the DAO registry.
        assertEquals(0L, Dao.trial.countOf())
        assertEquals(101, versionOf(DatabaseOpenHelper.DATABASE_NAME))

        // SQLDelight: AppDatabase2 on shared-db.db; the shared core's Database runs on the same driver.
        get<SqlDriver>().executeQuery(null, "SELECT count(*) FROM Country", { c -> c.next(); QueryResult.Value(c.getLong(0)) }, 0)
        assertEquals(10, versionOf("shared-db.db"))
        val countries = get<CountryViewModel>()
        runBlocking {
            assertTrue(countries.updateAllCountries(listOf(CountryModel(1, "Kenya", "KE"), CountryModel(2, "Peru", "PE"))).isSuccess)
            // Two countries with one id break Country's primary key: the update fails as a whole, the old list stays.
            assertTrue(countries.updateAllCountries(listOf(CountryModel(3, "Chile", "CL"), CountryModel(3, "Chad", "TD"))).isFailure)
            assertEquals(listOf("KE", "PE"), countries.getAllCountries().getOrNull()!!.map { it.isoCode })
        }

        // Room: evrivel-database.db, trial_index and trial_site, read through the app's DataSource.
        val room = get<AppDatabase>().openHelper.writableDatabase
        assertEquals(3, versionOf("evrivel-database.db"))
        room.execSQL("INSERT INTO trial_index (id, name, cropId, cropName, version, syncEnabled) VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf("101", "Maize hybrid yield 2025", "7", "Maize", "v1", 1))
        room.execSQL("INSERT INTO trial_site (id, name, trialId, customer) VALUES (?, ?, ?, ?)", arrayOf("s1", "North field", "101", "Agro Ltd"))
        val trials = runBlocking {
            withContext(Dispatchers.IO) {
                get<DataSource>().load(false)
                get<DataSource>().getAll().first()
            }
        }
        assertEquals(1, trials.size)
        assertEquals("Maize hybrid yield 2025", trials[0].trial.name)
        assertFalse(trials[0].trial.syncEnabled)
        assertEquals(listOf("North field" to "Agro Ltd"), trials[0].sites.map { it.name to it.customer })
    }

    /**
     * A fieldtrials.db of version 98 (the helper's own tables, less the columns steps 99 and 100 add) with a date
     * value SQLite cannot read: on first use the helper upgrades it to 101, adding the columns and writing the
     * repaired date, and reports the bad value to Sentry.
     */
    @Test
    fun olderOrmLiteFileUpgrades() {
        val file = app.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME)
        assertFalse("nothing opened fieldtrials.db yet", file.exists())
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            DatabaseOpenHelper(app).onCreate(db, AndroidConnectionSource(db))
            db.execSQL("ALTER TABLE trial DROP COLUMN code")
            db.execSQL("ALTER TABLE scheduledVisit DROP COLUMN shouldShowDatePopup")
            db.insertRow("dataset", mapOf("_id" to "d1"))
            db.insertRow("brameTor", mapOf("_id" to "m1", "dataset_id" to "d1", "internalOrder" to 3, "type" to "date"))
            db.insertRow("fact", mapOf("_id" to "f1", "dataset_id" to "d1", "mes_3" to "2023-13-05"))
            db.version = 98
        }
        val reported = Collections.synchronizedList(mutableListOf<SentryEvent>())
        Sentry.init { options: SentryOptions ->
            options.dsn = "http://key@127.0.0.1/1"
            options.setTransportFactory(NoOpTransportFactory.getInstance())
            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> reported += event; null }
        }

        try {
            assertEquals("2024-01-05", Dao.fact.queryRaw("SELECT mes_3 FROM fact WHERE _id = ?", "f1").firstResult[0])
            assertEquals(101, (app as FieldTrialsApplication).db.readableDatabase.version)
            assertEquals("1", Dao.scheduledVisit.queryRaw("SELECT dflt_value FROM pragma_table_info('scheduledVisit') WHERE name = 'shouldShowDatePopup'").firstResult[0])
            assertEquals(1L, Dao.trial.queryRawValue("SELECT count(*) FROM pragma_table_info('trial') WHERE name = 'code'"))
            assertEquals(listOf("invalidDateValue fact f1 mes_3: 2023-13-05"), reported.map { it.throwable?.message })
        } finally {
            Sentry.close()
        }
    }

    /** Inserts a row, filling the table's other required columns without a default. */
    private fun SQLiteDatabase.insertRow(table: String, values: Map<String, Any>) {
        val row = ContentValues()
        rawQuery("PRAGMA table_info($table)", null).use { c ->
            while (c.moveToNext()) if (c.getInt(3) == 1 && c.isNull(4) && c.getString(1) !in values) row.put(c.getString(1), "0")
        }
        values.forEach { (column, value) -> row.put(column, value.toString()) }
        insertOrThrow(table, null, row)
    }

    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = StubBackend.Rule()
    }
}

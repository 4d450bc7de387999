/*
 * Reads trials with their sites from a Room database and writes the trial sync flag, using raw
 * SQLite statements rather than generated query methods. getAll returns a Flow that re-runs
 * queryTrialIndex whenever trial_index or trial_site changes. That query reads the trial rows once
 * to collect ids, has loadTrialSites fill one site list per id, then reads the rows again to pair
 * each trial with its list. load runs updateSyncEnabled inside a write transaction. Each prepared
 * statement is closed in a finally block, so a thrown error does not leave it open.
 */
package app.trials.data

import androidx.collection.ArrayMap
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import com.belvania.fieldtrials.mvvm.persistence.Converters
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import trial.model.TrialIndexDataModel
import trial.model.TrialSiteDataModel
import trial.model.TrialWithSitesDataModel

/**
 * Holds only the database, and works only on the connection that Room's helpers hand to each
 * block.
 */
class TrialIndexDao(
    private val database: RoomDatabase
): DataSource {

    /**
     * Sets syncEnabled on every trial_index row, since the UPDATE has no WHERE clause; true writes
     * 1 and false writes 0.
     */
    override suspend fun load(syncEnabled: Boolean) {
        performSuspending(this.database, isReadOnly = false, inTransaction = true) { connection ->
            this.updateSyncEnabled(
                sql = "UPDATE trial_index SET syncEnabled=?",
                syncEnabled = syncEnabled,
                connection = connection
            )
        }
    }

    override fun getAll(): Flow<List<TrialWithSitesDataModel>> {
        // inTransaction keeps both passes of queryTrialIndex and the site query on one consistent
        // view of the data; listing both tables makes the Flow emit again when sites change, not
        // only when trials change.
        return createFlow(this.database, inTransaction = true, tableNames = arrayOf("trial_site", "trial_index")) { connection ->
            this.queryTrialIndex(
                sql = "SELECT * FROM trial_index ORDER BY name",
                connection = connection
            )
        }
    }

    private fun loadTrialSites(
        connection: SQLiteConnection,
        trialMap: ArrayMap<String, MutableList<TrialSiteDataModel>>
    ) {
        // No trial ids means there are no sites to fetch, so no query is prepared.
        if (trialMap.keys.isEmpty()) {
            return
        }
        // check if we have more than 999 items
        if (trialMap.size > 999) {
            // recursively process
            recursiveFetchArrayMap(
                map = trialMap,
                isRelationCollection = true
            ) { keys ->
                this.fillSites(this@TrialIndexDao, connection, keys)
            }
            return
        }
        val statement = StringBuilder()
        statement.append("SELECT `id`,`name`,`trialId`,`customerId`,`customer`,`partnerId`,`partner` FROM `trial_site` WHERE `trialId` IN (")
        // Adds one ? per key, comma separated; two keys give IN (?,?).
        appendPlaceholders(statement, trialMap.size)
        statement.append(")")
        val stmt = connection.prepare(statement.toString())
        var i = 1
        // Parameters are 1-based and bound in key order, so keys A and B bind to positions 1 and
        // 2.
        trialMap.keys.forEach { trialId ->
            stmt.bindText(i, trialId)
            i++
        }

        try {
            val trialIndex = getColumnIndex(stmt, "trialId")
            // Without a trialId column no row can be matched to a trial, so the lists stay empty;
            // the finally block still closes the statement.
            if (trialIndex == -1) {
                return
            }
            while (stmt.step()) {
                // Rows whose trialId is not a key are skipped; each matching row is appended to
                // the list held in the map for that id.
                val siteList = trialMap[stmt.getText(trialIndex)]
                if (siteList != null) {
                    // Columns are read by position, fixed by the SELECT order: 0 is id, 1 is name,
                    // 2 is trialId, and 3 to 6 are the nullable customer and partner fields.
                    val context = stmt.getText(0)
                    val name = stmt.getText(1)
                    val trialId = stmt.getText(2)
                    val customerId = if (stmt.isNull(3)) null else stmt.getText(3)
                    val customer = if (stmt.isNull(4)) null else stmt.getText(4)
                    val partnerId = if (stmt.isNull(5)) null else stmt.getText(5)
                    val partner = if (stmt.isNull(6)) null else stmt.getText(6)
                    val newTrialSite = TrialSiteDataModel(
                        id = context,
                        name = name,
                        trialId = trialId,
                        customerId = customerId,
                        customer = customer,
                        partnerId = partnerId,
                        partner = partner
                    )
                    siteList.add(newTrialSite)
                }
            }
        } finally {
            stmt.close()
        }
    }

    /**
     * Forwards one batch of keys to loadTrialSites on the given DAO, so the batching lambda
     * reaches the same single-query path.
     */
    private fun fillSites(
        dao: TrialIndexDao,
        connection: SQLiteConnection,
        trialSiteMap: ArrayMap<String, MutableList<TrialSiteDataModel>>
    ) {
        dao.loadTrialSites(
            connection = connection,
            trialMap = trialSiteMap
        )
    }

    private fun queryTrialIndex(
        sql: String,
        connection: SQLiteConnection
    ): List<TrialWithSitesDataModel> {
        val stmt = connection.prepare(sql)
        val result = ArrayList<TrialWithSitesDataModel>()
        try {
            // Each lookup throws if its column is absent, so a schema mismatch fails before any
            // row is read.
            val idIndex = getColumnIndexOrThrow(stmt, "id")
            val nameIndex = getColumnIndexOrThrow(stmt, "name")
            val cropIdIndex = getColumnIndexOrThrow(stmt, "cropId")
            val cropNameIndex = getColumnIndexOrThrow(stmt, "cropName")
            val trialTypeNameIndex = getColumnIndexOrThrow(stmt, "trialTypeName")
            val descriptionIndex = getColumnIndexOrThrow(stmt, "description")
            val scheduledPlantingDateIndex = getColumnIndexOrThrow(stmt, "scheduledPlantingDate")
            val versionIndex = getColumnIndexOrThrow(stmt, "version")
            val syncEnabledIndex = getColumnIndexOrThrow(stmt, "syncEnabled")
            // Maps each trial id to its site list; a repeated id keeps the first list, so
            // duplicate trial rows would share one list.
            val trialMap = ArrayMap<String, MutableList<TrialSiteDataModel>>()
            while (stmt.step()) {
                val key = stmt.getText(idIndex)
                if (!trialMap.containsKey(key)) {
                    trialMap[key] = ArrayList()
                }
            }
            // reset rewinds the statement so the second loop below reads the same rows again from
            // the start.
            stmt.reset()
            // Sites are loaded between the two passes, so every list is complete before any trial
            // is paired with it.
            this.loadTrialSites(
                connection = connection,
                trialMap = trialMap
            )
            while (stmt.step()) {
                val id = stmt.getText(idIndex)
                val name = stmt.getText(nameIndex)
                val cropId = stmt.getText(cropIdIndex)
                val cropName = stmt.getText(cropNameIndex)
                val trialTypeName = if (stmt.isNull(trialTypeNameIndex)) null else stmt.getText(trialTypeNameIndex)
                val description = if (stmt.isNull(descriptionIndex)) null else stmt.getText(descriptionIndex)
                val scheduledPlantingDate = if (stmt.isNull(scheduledPlantingDateIndex)) null else stmt.getLong(scheduledPlantingDateIndex)
                val version = stmt.getText(versionIndex)
                // Any nonzero stored value counts as enabled, and only 0 counts as disabled.
                val syncEnabled = stmt.getLong(syncEnabledIndex).toInt() != 0
                val entity = TrialIndexDataModel(
                    id = id,
                    name = name,
                    cropId = cropId,
                    cropName = cropName,
                    trialTypeName = trialTypeName,
                    description = description,
                    scheduledPlantingDate = Converters.toDate(scheduledPlantingDate),
                    version = version,
                    syncEnabled = syncEnabled
                )
                // getValue throws for an absent key, but every id read here was added to the map
                // during the first pass over the same rows.
                val sites = trialMap.getValue(stmt.getText(idIndex))
                result.add(
                    TrialWithSitesDataModel(
                        trial = entity,
                        sites = sites
                    )
                )
            }
        } finally {
            stmt.close()
        }
        return result
    }

    /**
     * Binds the flag as 1 or 0 to the single parameter and steps once to run the update; the
     * statement is closed even if binding or stepping throws.
     */
    private fun updateSyncEnabled(
        sql: String,
        syncEnabled: Boolean,
        connection: SQLiteConnection
    ) {
        val stmt = connection.prepare(sql)
        val syncEnabledVal = if (syncEnabled) 1L else 0L
        try {
            stmt.bindLong(1, syncEnabledVal)
            stmt.step()
        } finally {
            stmt.close()
        }
    }

    companion object {

        /**
         * Declares that this DAO needs no type converter classes.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}

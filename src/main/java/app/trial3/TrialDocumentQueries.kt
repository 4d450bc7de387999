/*
 * Runs the SQL for the TrialDocument table: a full select that decodes each row into a
 * caller-supplied mapper or TrialDocument2, an insert, two opposite deletes by a collection of
 * trial ids, and a full delete. The id and trialId columns go through the injected adapters as
 * Long, while the text columns bind directly. Each write notifies the TrialDocument key that the
 * select query listens on.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class TrialDocumentQueries(
    driver: SqlDriver,
    private val TrialDocumentAdapter: TrialDocument2.TrialDocumentAdapters,
) : TransacterImpl(driver) {
    fun selectAll(): Query<TrialDocument2> =
        selectAllMapped { id, mimeType, fileName, userFileName, trialId ->
            TrialDocument2(id, mimeType, fileName, userFileName, trialId)
        }

    /**
     * Uses SELECT *, so cursor indexes 0 to 4 rely on the table's column order being id, mimeType,
     * fileName, userFileName, trialId; a NULL in any column makes the !! throw.
     */
    fun <T : Any> selectAllMapped(mapper: (Int, String, String, String, Int) -> T): Query<T> = Query(
        identifier = -1655772238,
        queryKeys = arrayOf("TrialDocument"),
        driver = driver,
        fileName = "TrialDocument.sq",
        label = "get",
        query = "SELECT * FROM TrialDocument",
        mapper = { cursor ->
            mapper(
                TrialDocumentAdapter.idAdapter.decode(cursor.getLong(0)!!),
                cursor.getString(1)!!,
                cursor.getString(2)!!,
                cursor.getString(3)!!,
                TrialDocumentAdapter.trialIdAdapter.decode(cursor.getLong(4)!!),
            )
        },
    )

    fun insert(id: Int?, mimeType: String, fileName: String, userFileName: String, trialId: Int) {
        driver.execute(654293213, """
        |INSERT INTO TrialDocument (
        |    id,
        |    mimeType,
        |    fileName,
        |    userFileName,
        |    trialId
        |) VALUES (
        |    ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 5) {
            // A null id binds SQL NULL instead of going through the adapter.
            this.bindLong(0, id?.let { TrialDocumentAdapter.idAdapter.encode(it) })
            this.bindString(1, mimeType)
            this.bindString(2, fileName)
            this.bindString(3, userFileName)
            this.bindLong(4, TrialDocumentAdapter.trialIdAdapter.encode(trialId))
        }
        notifyQueries(654293213) { emit ->
            emit("TrialDocument")
        }
    }

    /** Removes the documents of every trial that is not in [trialId]. */
    fun deleteForTrials(trialId: Collection<Int>) {
        // NOT IN keeps the documents whose trialId is listed and deletes the rest; for ids [1, 2],
        // a document of trial 3 is removed.
        val trialIdIndexes = createArguments(count = trialId.size)
        driver.execute(null, "DELETE FROM TrialDocument WHERE trialId NOT IN $trialIdIndexes", trialId.size) {
            trialId.forEachIndexed { index, trialId ->
                this.bindLong(index, TrialDocumentAdapter.trialIdAdapter.encode(trialId))
            }
        }
        notifyQueries(-1349839456) { emit ->
            emit("TrialDocument")
        }
    }

    /**
     * Deletes the documents of the given trials.
     */
    fun deleteInTrials(trialId: Collection<Int>) {
        val trialIdIndexes = createArguments(count = trialId.size)
        // Builds the same placeholder list as deleteForTrials but with IN, so it removes the
        // listed trials' rows, which deleteForTrials would keep.
        driver.execute(null, "DELETE FROM TrialDocument WHERE trialId IN $trialIdIndexes", trialId.size) {
            trialId.forEachIndexed { index, trialId ->
                this.bindLong(index, TrialDocumentAdapter.trialIdAdapter.encode(trialId))
            }
        }
        notifyQueries(-1349839457) { emit ->
            emit("TrialDocument")
        }
    }

    fun deleteAll() {
        driver.execute(1513340754, """DELETE FROM TrialDocument""", 0)
        notifyQueries(1513340754) { emit ->
            emit("TrialDocument")
        }
    }
}

/*
 * Runs SQL against the TreatmentFactor table through a SqlDriver: inserts and deletes of
 * treatment-factor links, and a read that joins each link to its dimension metadata. Int ids pass
 * through the injected adapters, which encode them to Long on write and decode them back on read.
 * Every write calls notifyQueries for TreatmentFactor after executing, so live Query objects such
 * as the dimension query re-run.
 */
package app.trial3

import app.cash.sqldelight.Query

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class TreatmentFactorQueries(
    driver: SqlDriver,
    private val treatmentFactorAdapter: FactorIdAdapter,
    private val treatmentAdapter: ActionQueryAdapters,
    private val datasetDimensionMetaAdapter: DatasetDimensionMeta2.DatasetDimensionMetaAdapter
) : TransacterImpl(driver) {
    /**
     * Builds each row into a GetTreatmentDimensions by passing the four mapped columns straight
     * through getTreatmentDimensionsMapped.
     */
    fun getTreatmentDimensions(treatmentId: Collection<String>): Query<GetTreatmentDimensions> =
        getTreatmentDimensionsMapped(treatmentId) { treatmentId_, factorId, dimensionId, datasetDimensionMetaId ->
            GetTreatmentDimensions(treatmentId_, factorId, dimensionId, datasetDimensionMetaId)
        }

    /**
     * Reads columns 0 to 3 in SELECT order; factorId and datasetDimensionMetaId arrive as Long and
     * are decoded to Int, and a null in any column throws because of the non-null assertions.
     */
    fun <T : Any> getTreatmentDimensionsMapped(treatmentId: Collection<String>, mapper: (
        treatmentId: String,
        factorId: Int,
        dimensionId: String,
        datasetDimensionMetaId: Int
    ) -> T): Query<T> = GetTreatmentDimensionsQuery(treatmentId) { cursor ->
        mapper(cursor.getString(0)!!, treatmentFactorAdapter.factorIdAdapter.decode(cursor.getLong(1)!!),
            cursor.getString(2)!!, datasetDimensionMetaAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(3)!!))
    }

    fun deleteFactorsNotInTrials(trialId: Collection<Int>) {
        // The null identifier keeps the statement out of the cache, since the SQL text changes
        // with the number of trial ids; with an empty collection the IN list matches nothing, so
        // NOT EXISTS holds for every row and all factors are deleted.
        driver.execute(null, """
        |DELETE FROM TreatmentFactor WHERE NOT EXISTS (
        |    SELECT 1 FROM Treatment
        |    WHERE TreatmentFactor.treatmentId = Treatment.id
        |    AND Treatment.trialId IN ${createArguments(trialId.size)}
        |)
        """.trimMargin(), trialId.size) {
            // Binds each trial id by position, so [7, 9] fills IN (?, ?) with 7L at index 0 and 9L
            // at index 1.
            trialId.forEachIndexed { index, trialId_ ->
                bindLong(index, treatmentAdapter.trialIdAdapter.encode(trialId_))
            }
        }
        notifyQueries(-1601510006) { emit ->
            emit("TreatmentFactor")
        }
    }

    /**
     * Deletes the factors of the given trials' treatments.
     */
    fun deleteFactorsInTrials(trialId: Collection<Int>) {
        driver.execute(null, """
        |DELETE FROM TreatmentFactor WHERE EXISTS (
        |    SELECT 1 FROM Treatment
        |    WHERE TreatmentFactor.treatmentId = Treatment.id
        |    AND Treatment.trialId IN ${createArguments(trialId.size)}
        |)
        """.trimMargin(), trialId.size) {
            trialId.forEachIndexed { index, trialId_ ->
                bindLong(index, treatmentAdapter.trialIdAdapter.encode(trialId_))
            }
        }
        notifyQueries(-1601510007) { emit ->
            emit("TreatmentFactor")
        }
    }

    fun insertFactor(treatmentId: String, factorId: Int) {
        // Uses a fixed identifier, unlike the list-based statements, because this SQL text never
        // changes and the driver can reuse it.
        driver.execute(1033168307, """
        |INSERT INTO TreatmentFactor (
        |    treatmentId,
        |    factorId
        |) VALUES (
        |    ?, ?
        |)
        """.trimMargin(), 2) {
            bindString(0, treatmentId)
            bindLong(1, treatmentFactorAdapter.factorIdAdapter.encode(factorId))
        }
        notifyQueries(1033168307) { emit ->
            emit("TreatmentFactor")
        }
    }

    fun deleteAll() {
        driver.execute(1407212220, "DELETE FROM TreatmentFactor", 0)
        notifyQueries(1407212220) { emit ->
            emit("TreatmentFactor")
        }
    }

    private inner class GetTreatmentDimensionsQuery<out T : Any>(
        private val treatmentId: Collection<String>,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        /**
         * Joins each factor to its DatasetDimensionMetaLimit row and then to the owning
         * DatasetDimensionMeta; the inner joins drop any factor that has no matching limit or meta
         * row.
         */
        override fun <R> execute(mapper: (SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>): app.cash.sqldelight.db.QueryResult<R> = driver.executeQuery(null, """
        |SELECT treatmentId, factorId, DatasetDimensionMetaLimit.dimensionId, DatasetDimensionMeta.id AS datasetDimensionMetaId
        |FROM TreatmentFactor
        |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.id = TreatmentFactor.factorId
        |JOIN DatasetDimensionMeta  ON DatasetDimensionMeta.id = DatasetDimensionMetaLimit.datasetDimensionMetaId
        |WHERE TreatmentFactor.treatmentId IN ${createArguments(treatmentId.size)}
        """.trimMargin(), mapper, treatmentId.size) {
            treatmentId.forEachIndexed { index, treatmentId_ ->
                bindString(index, treatmentId_)
            }
        }

        /**
         * Registers on all three joined tables, so a change announced for any of them re-runs this
         * query.
         */
        override fun addListener(listener: Query.Listener) = driver.addListener("DatasetDimensionMetaLimit", "DatasetDimensionMeta", "TreatmentFactor", listener = listener)

        override fun removeListener(listener: Query.Listener) = driver.removeListener("DatasetDimensionMetaLimit", "DatasetDimensionMeta", "TreatmentFactor", listener = listener)

        override fun toString(): String = "TreatmentFactor.sq:getTreatmentDimensions"
    }
}

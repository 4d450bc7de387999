package app.trial3

import app.cash.sqldelight.Query

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class TreatmentFactorQueries(
    driver: SqlDriver,
    private val treatmentFactorAdapter: FactorIdAdapter,
    private val treatmentAdapter: ActionQueryAdapters,
    private val datasetDimensionMetaAdapter: DatasetDimensionMetaAdapter
) : TransacterImpl(driver) {
    fun getTreatmentDimensions(treatmentId: Collection<String>): Query<TreatmentDimensions> =
        getTreatmentDimensionsMapped(treatmentId) { treatmentId_, factorId, dimensionId, datasetDimensionMetaId ->
            TreatmentDimensions(treatmentId_, factorId, dimensionId, datasetDimensionMetaId)
        }

    /**
     * Every column is read with !!, so a null in any selected column throws instead of reaching
     * the mapper.
     */
    fun <T : Any> getTreatmentDimensionsMapped(treatmentId: Collection<String>, mapper: (
        treatmentId: String,
        factorId: Int,
        dimensionId: String,
        datasetDimensionMetaId: Int
    ) -> T): Query<T> = GetTreatmentDimensionsQuery(treatmentId) { cursor ->
        mapper(cursor.getString(0)!!, treatmentFactorAdapter.factorIdAdapter.b(cursor.getLong(1)!!),
            cursor.getString(2)!!, datasetDimensionMetaAdapter.dimensionMetaIdAdapter.b(cursor.getLong(3)!!))
    }

    /**
     * Removes every factor whose treatment is not in one of the given trials, including factors
     * with no Treatment row at all.
     */
    fun deleteFactorsNotInTrials(trialId: Collection<Int>) {
        // The SQL text changes with the list size, and no fixed identifier is passed here.
        d0().X1(null, """
        |DELETE FROM TreatmentFactor WHERE NOT EXISTS (
        |    SELECT 1 FROM Treatment
        |    WHERE TreatmentFactor.treatmentId = Treatment.id
        |    AND Treatment.trialId IN ${c0(trialId.size)}
        |)
        """.trimMargin(), trialId.size) {
            // Binds one placeholder per trial, in the collection's order, using the stored form of
            // each id.
            trialId.forEachIndexed { index, trialId_ ->
                a(index, treatmentAdapter.trialIdAdapter.a(trialId_))
            }
        }
        // Tells queries that listen on TreatmentFactor to refresh.
        e0(-1601510006) { emit ->
            emit("TreatmentFactor")
        }
    }

    fun insertFactor(treatmentId: String, factorId: Int) {
        d0().X1(1033168307, """
        |INSERT INTO TreatmentFactor (
        |    treatmentId,
        |    factorId
        |) VALUES (
        |    ?, ?
        |)
        """.trimMargin(), 2) {
            A(0, treatmentId)
            a(1, treatmentFactorAdapter.factorIdAdapter.a(factorId))
        }
        e0(1033168307) { emit ->
            emit("TreatmentFactor")
        }
    }

    fun deleteAll() {
        d0().X1(1407212220, "DELETE FROM TreatmentFactor", 0)
        e0(1407212220) { emit ->
            emit("TreatmentFactor")
        }
    }

    private inner class GetTreatmentDimensionsQuery<out T : Any>(
        private val treatmentId: Collection<String>,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        /**
         * Inner joins drop any factor with no matching DatasetDimensionMetaLimit or
         * DatasetDimensionMeta row.
         */
        override fun <R> a(mapper: (SqlCursor) -> app.cash.sqldelight.db.QueryResult<R>): app.cash.sqldelight.db.QueryResult<R> = d0().Y(null, """
        |SELECT treatmentId, factorId, DatasetDimensionMetaLimit.dimensionId, DatasetDimensionMeta.id AS datasetDimensionMetaId
        |FROM TreatmentFactor
        |JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.id = TreatmentFactor.factorId
        |JOIN DatasetDimensionMeta  ON DatasetDimensionMeta.id = DatasetDimensionMetaLimit.datasetDimensionMetaId
        |WHERE TreatmentFactor.treatmentId IN ${c0(treatmentId.size)}
        """.trimMargin(), mapper, treatmentId.size) {
            treatmentId.forEachIndexed { index, treatmentId_ ->
                A(index, treatmentId_)
            }
        }

        /**
         * The listener is registered on all three joined tables, because a change to any of them
         * can alter the result.
         */
        override fun f(listener: Query.Listener) = d0().z0("DatasetDimensionMetaLimit", "DatasetDimensionMeta", "TreatmentFactor", listener = listener)

        override fun g(listener: Query.Listener) = d0().r1("DatasetDimensionMetaLimit", "DatasetDimensionMeta", "TreatmentFactor", listener = listener)

        override fun toString(): String = "TreatmentFactor.sq:getTreatmentDimensions"
    }
}

/*
 * Reads and writes the DimensionMeta table through a SQLDelight driver. It offers fixed queries
 * for the 'site' id and for all rows, a query over a variable set of ids, an update-then-insert
 * upsert, and deletes of all rows or of rows not referenced through the given trials' datasets.
 * Rows are mapped by column position (id, name, slug, isDate), and ids pass through the id adapter
 * in both directions. Each write emits the DimensionMeta table name after it runs, which is the
 * name the id-set query listens on, so its observers re-run after any change here.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class DimensionMetaQueries(
    driver: SqlDriver,
    private val DimensionMetaAdapter: DimensionMeta.Adapter,
    private val DatasetAdapter: Dataset2.DatasetAdapters,
) : TransacterImpl(driver) {

    /**
     * The SQL is only built when the query executes, because the number of placeholders follows
     * the collection size; each result row is passed to mapper in column order.
     */
    fun <T : Any> createByIdsQuery(id: Collection<Int>, mapper: (Int, String, String?, Boolean) -> T): Query<T> = ByIdsQuery(id) {
        cursor -> mapRowToDimensionMeta(mapper, cursor)
    }

    /**
     * The result has one row per matching slug, so it is empty when no row has the slug 'site'.
     */
    fun getSiteDimensionMetaId(): Query<Int> = Query(1_347_994_983, arrayOf("DimensionMeta"), driver, "DimensionMeta.sq", "getSiteDimensionMetaId",
        """SELECT id FROM DimensionMeta WHERE slug = 'site'""") { cursor ->
        mapIdRow(cursor) }

    /** Every dimension meta, read by position like queryByIds. */
    fun selectAll(): Query<DimensionMeta> = Query(1_347_994_984, arrayOf("DimensionMeta"), driver, "DimensionMeta.sq", "selectAll",
        """SELECT DimensionMeta.* FROM DimensionMeta""") { cursor ->
        mapRowToDimensionMeta(::newDimensionMeta, cursor) }

    /**
     * Columns are read by position, so this depends on the order id, name, slug, isDate; id, name
     * and isDate are forced non-null with !!, so a NULL in any of them throws, while slug may be
     * null.
     */
    private fun <T : Any> mapRowToDimensionMeta(
        mapper: (Int, String, String?, Boolean) -> T,
        cursor: SqlCursor,
    ): T = mapper(
            DimensionMetaAdapter.idAdapter.decode(cursor.getLong(0)!!),
            cursor.getString(1)!!,
            cursor.getString(2),
            cursor.getBoolean(3)!!
        )

    private fun newDimensionMeta(
        id: Int,
        name: String,
        slug: String?,
        isDate: Boolean,
    ): DimensionMeta = DimensionMeta(id,
                name,
                slug,
                isDate)

    /**
     * Decodes the first column through the id adapter, for results that select only id.
     */
    private fun mapIdRow(cursor: SqlCursor) = DimensionMetaAdapter.idAdapter.decode(cursor.getLong(0)!!)

    /**
     * The identifier passed to the driver is null because the SQL text changes with the id count,
     * so no single prepared statement fits every call.
     */
    private inner class ByIdsQuery<out T : Any>(
        private val ids: Collection<Int>,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
            val placeholders = createArguments(ids.size)
            return driver.executeQuery(
                identifier = null,
                sql = """SELECT * FROM DimensionMeta WHERE id IN $placeholders""",
                mapper = mapper,
                parameters = ids.size,
                binders = { bindIds() },
            )
        }

        // Binds ids at indices 0 to n-1 in the collection's iteration order, matching the
        // placeholders; for ids [4, 9], 4 goes to index 0 and 9 to index 1.
        private fun SqlPreparedStatement.bindIds() {
            ids.forEachIndexed { index, id ->
                bindLong(
                    index,
                    DimensionMetaAdapter.idAdapter.encode(id),
                )
            }
        }

        // Registers on the same table name that upsert, deleteAll and deleteOrphans emit, so any
        // of those writes re-triggers this query.
        override fun addListener(listener: Query.Listener) {
            driver.addListener("DimensionMeta", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("DimensionMeta", listener = listener)
        }

        override fun toString(): String = "DimensionMeta.sq:getById"
    }

    /**
     * Both statements run in one transaction. If the id exists, the UPDATE changes it and the
     * INSERT OR IGNORE is skipped, provided id is a unique key; otherwise the UPDATE touches
     * nothing and the INSERT adds the row. Listeners are notified only after the transaction block
     * returns.
     */
    fun upsert(name: String, slug: String?, isDate: Boolean, id: Int) {
        transaction { upsertInTransaction(name, slug, isDate,
            id) }
        notifyQueries(1_804_451_479) { emit -> notifyUpserted(emit) }
    }

    fun deleteAll() {
        // Removes every row with no condition, then emits the table name so observers refresh.
        driver.execute(629155672, """DELETE FROM DimensionMeta""", 0)
        notifyQueries(629155672) { emit ->
            notifyDeleted(emit)
        }
    }

    private fun TransactionWithoutReturn.upsertInTransaction(
        name: String,
        slug: String?,
        isDate: Boolean,
        id: Int,
    ) {
        driver.execute(-1_088_913_272, """
            |UPDATE DimensionMeta SET
            |   name = ?,
            |   slug = ?,
            |   isDate = ?
            |WHERE id = ?
            """.trimMargin(), 4) {
            bindUpdate(
                name,
                slug,
                isDate,
                id,
                statement = this,
            )
        }
        // Runs after the UPDATE, so a row it inserts is never rewritten by that same call.
        driver.execute(identifier = -1_088_913_271, sql = """
                |INSERT OR IGNORE INTO DimensionMeta (
                |    id,
                |    name,
                |    slug,
                |    isDate
                |) VALUES (?, ?, ?, ?)
                """.trimMargin(), 4) {
            bindInsert(
                id,
                name,
                slug,
                isDate,
                statement = this,
            )
        }
    }

    /**
     * Binding follows the UPDATE's placeholder order, with id last because it belongs to the WHERE
     * clause.
     */
    private fun SqlPreparedStatement.bindUpdate(
        name: String,
        slug: String?,
        isDate: Boolean,
        id: Int,
        statement: SqlPreparedStatement,
    ) {
        statement.bindString(0, name)
        // A null slug is bound as SQL NULL.
        statement.bindString(1, slug)
        statement.bindBoolean(
            2,
            isDate,
        )
        statement.bindLong(
            3,
            DimensionMetaAdapter.idAdapter.encode(id),
        )
    }

    /**
     * Binds the same values as bindUpdate but puts id at index 0, following the INSERT column
     * list.
     */
    private fun SqlPreparedStatement.bindInsert(
        id: Int,
        name: String,
        slug: String?,
        isDate: Boolean,
        statement: SqlPreparedStatement,
    ) {
        statement.bindLong(
            0,
            DimensionMetaAdapter.idAdapter.encode(id),
        )
        statement.bindString(1, name)
        statement.bindString(2, slug)
        statement.bindBoolean(
            3,
            isDate,
        )
    }

    private fun notifyDeleted(emit: (String) -> Unit) {
        emit("DimensionMeta")
    }

    private fun notifyUpserted(emit: (String) -> Unit) {
        emit("DimensionMeta")
    }

    /**
     * Deletes each DimensionMeta row that neither a BrameTor row nor a DatasetDimensionMeta link
     * reaches through a dataset of the given trials. A row used only by other trials' datasets is
     * deleted too. The placeholder list appears in both subqueries, so the parameter count is
     * twice the number of trial ids: for trials [1, 2] that is four parameters.
     */
    fun deleteOrphans(trialIds: Collection<Int>) {
        val placeholders = createArguments(trialIds.size)
        driver.execute(identifier = null, sql = """
        |DELETE FROM DimensionMeta
        |WHERE NOT EXISTS (
        |    SELECT 1 FROM BrameTor
        |    INNER JOIN Dataset ON BrameTor.datasetId = Dataset.id
        |    WHERE BrameTor.dimensionMetaId = DimensionMeta.id
        |    AND Dataset.trialId IN $placeholders
        |)
        |AND NOT EXISTS (
        |    SELECT 1 FROM DatasetDimensionMeta
        |    INNER JOIN Dataset ON DatasetDimensionMeta.datasetId = Dataset.id
        |    WHERE DatasetDimensionMeta.dimensionMetaId = DimensionMeta.id
        |    AND Dataset.trialId IN $placeholders
        |)
        """.trimMargin(), parameters = trialIds.size + trialIds.size, binders = {
            bindDatasetIds(
                trialIds,
                statement = this,
            )
        })
        notifyQueries(-1_656_548_058) { emit ->
            notifyOrphansDeleted(emit)
        }
    }

    // The trial ids are bound twice, once for each IN clause of the statement.
    private fun SqlPreparedStatement.bindDatasetIds(trialIds: Collection<Int>, statement: SqlPreparedStatement) {
        // A single counter runs on across both loops, so the second copy starts right after the
        // first; trials [1, 2] bind 1, 2, 1, 2 at indices 0 to 3.
        var index = 0
        trialIds.forEach { trialId ->
            statement.bindLong(
                index++,
                DatasetAdapter.trialIdAdapter.encode(trialId)
            ) }
        trialIds.forEach { trialId ->
            statement.bindLong(
                index++,
                DatasetAdapter.trialIdAdapter.encode(trialId)
            ) }
    }

    /**
     * Each matched row is built straight into a DimensionMeta through newDimensionMeta.
     */
    fun queryByIds(id: Collection<Int>): Query<DimensionMeta> = createByIdsQuery(id, ::newDimensionMeta)

    private fun notifyOrphansDeleted(emit: (String) -> Unit) {
        emit("DimensionMeta")
    }
}

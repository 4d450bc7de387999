/*
 * Runs the SQL for the AttributeMeta table: a cleanup delete tied to the datasets of given trials,
 * an update-then-insert upsert, a full select mapped to AttributeMetaModel, and a full delete.
 * Column values pass through the injected adapters, encoded to Long or String on write and decoded
 * on read. Every write ends by notifying listeners of the AttributeMeta key, which is the key
 * selectAll registers, so live queries on it re-run.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import app.models.AttributeType

class AttributeMetaQueries(
    driver: SqlDriver,
    private val AttributeMetaAdapter: AttributeMetaColumnAdapters,
    private val DatasetAdapter: Dataset2.DatasetAdapters,
) : TransacterImpl(driver) {
    /** Removes the attribute metas whose dimension is used by no dataset of the given trials. */
    fun deleteOrphaned(trialId: Collection<Int>) {
        // Builds a parenthesised list with one placeholder per trial id, so the SQL text changes
        // with the collection size; three ids give three placeholders, bound below at indexes 0 to
        // 2.
        val trialIdIndexes = createArguments(count = trialId.size)
        // The identifier is null because the statement text depends on the argument count, so it
        // cannot be cached under one fixed id.
        driver.execute(null, """
        |DELETE FROM AttributeMeta
        |WHERE NOT EXISTS (
        |    SELECT 1 FROM DatasetDimensionMeta
        |    JOIN Dataset ON Dataset.id = DatasetDimensionMeta.datasetId
        |    WHERE DatasetDimensionMeta.dimensionMetaId = AttributeMeta.dimensionMetaId
        |    AND Dataset.trialId IN $trialIdIndexes
        |)
        """.trimMargin(), trialId.size) {
            trialId.forEachIndexed { index, trialId ->
                this.bindLong(index, DatasetAdapter.trialIdAdapter.encode(trialId))
            }
        }
        notifyQueries(-395507920) { emit ->
            emit("AttributeMeta")
        }
    }

    /** Updates the row with [id], inserting it when it does not exist yet. */
    fun upsert(
        name: String,
        code: String,
        internalOrder: Int,
        type: AttributeType,
        dimensionMetaId: Int,
        choiceListId: Int?,
        id: Int,
    ) {
        // Both statements run in one transaction, so the update and the insert commit or roll back
        // together.
        transaction {
            // This UPDATE changes only a row that already has this id; for a new id it matches
            // nothing and the INSERT below adds the row. Parameters bind by zero-based index in
            // placeholder order, so id comes last here, at 6.
            driver.execute(-421555778, """
            |UPDATE AttributeMeta SET
            |    name = ?,
            |    code = ?,
            |    internalOrder = ?,
            |    type = ?,
            |    dimensionMetaId = ?,
            |    choiceListId = ?
            |WHERE id = ?
            """.trimMargin(), 7) {
                this.bindString(0, name)
                this.bindString(1, code)
                this.bindLong(2, AttributeMetaAdapter.internalOrderAdapter.encode(internalOrder))
                this.bindString(3, AttributeMetaAdapter.typeAdapter.encode(type))
                this.bindLong(4, AttributeMetaAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
                // A null choiceListId skips the adapter and binds SQL NULL.
                this.bindLong(5, choiceListId?.let { AttributeMetaAdapter.choiceListIdAdapter.encode(it) })
                this.bindLong(6, AttributeMetaAdapter.idAdapter.encode(id))
            }
            // OR IGNORE drops this insert when it violates a constraint, as a row already holding
            // the id would if id is unique, so the values just set by the UPDATE stay; here id
            // binds first, at index 0.
            driver.execute(-421555777, """
            |INSERT OR IGNORE INTO AttributeMeta (
            |    id,
            |    name,
            |    code,
            |    internalOrder,
            |    type,
            |    dimensionMetaId,
            |    choiceListId
            |) VALUES (
            |    ?, ?, ?, ?, ?, ?, ?
            |)
            """.trimMargin(), 7) {
                this.bindLong(0, AttributeMetaAdapter.idAdapter.encode(id))
                this.bindString(1, name)
                this.bindString(2, code)
                this.bindLong(3, AttributeMetaAdapter.internalOrderAdapter.encode(internalOrder))
                this.bindString(4, AttributeMetaAdapter.typeAdapter.encode(type))
                this.bindLong(5, AttributeMetaAdapter.dimensionMetaIdAdapter.encode(dimensionMetaId))
                this.bindLong(6, choiceListId?.let { AttributeMetaAdapter.choiceListIdAdapter.encode(it) })
            }
        }
        // Runs after the transaction block returns, once both statements are done.
        notifyQueries(1697883469) { emit ->
            emit("AttributeMeta")
        }
    }

    /** Every attribute meta. */
    fun selectAll(): Query<app.models.AttributeMetaModel> = Query(-157598495, arrayOf("AttributeMeta"), driver,
        "AttributeMeta.sq", "selectAll",
        """SELECT id, name, code, type, internalOrder, dimensionMetaId, choiceListId FROM AttributeMeta""") { cursor ->
        app.models.AttributeMetaModel(
            AttributeMetaAdapter.idAdapter.decode(cursor.getLong(0)!!),
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            AttributeMetaAdapter.typeAdapter.decode(cursor.getString(3)!!),
            AttributeMetaAdapter.internalOrderAdapter.decode(cursor.getLong(4)!!),
            AttributeMetaAdapter.dimensionMetaIdAdapter.decode(cursor.getLong(5)!!),
            cursor.getLong(6)?.let { AttributeMetaAdapter.choiceListIdAdapter.decode(it) },
        )
    }

    /**
     * The statement text is fixed, so it keeps one cached identifier, which is also passed to
     * notifyQueries.
     */
    fun deleteAll() {
        driver.execute(-157598494, """DELETE FROM AttributeMeta""", 0)
        notifyQueries(-157598494) { emit ->
            emit("AttributeMeta")
        }
    }
}

/*
 * Reads and writes the Partner table through SQLDelight. Ids are stored as Long and converted
 * through PartnerAdapter.idAdapter in both directions. Two read queries map rows by column
 * position into a caller's mapper, with Partner2 as the default. Writes run through driver.execute
 * and then call notifyQueries so that watching queries run again. Renaming works as an
 * update-then-insert inside one transaction, and the bulk deletes build their IN lists to match
 * the size of the collection passed in.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class PartnerQueries(driver: SqlDriver, private val PartnerAdapter: Partner2.PartnerAdapter) : TransacterImpl(driver) {
    /**
     * Column 0 is decoded from Long to Int through idAdapter and column 1 is read as the name. A
     * NULL in either column makes !! throw.
     */
    private inline fun <T : Any> mapIdNameRow(mapper: (id: Int, name: String) -> T, partnerQueries: PartnerQueries, cursor: SqlCursor) = mapper(partnerQueries.PartnerAdapter.idAdapter.decode(cursor.getLong(0)!!), cursor.getString(1)!!)
    fun orderedUniqueItemsQuery(): Query<Partner2> =
        this.createOrderedUniqueItemsQuery { id: Int, name: String -> Partner2(id = id, name = name) }
    /**
     * Returns only partners whose id appears as a Site.partnerId for a Site whose dimension has a
     * DatasetDimensionMetaLimit row. DISTINCT removes duplicates that the join would produce, and
     * the sort ignores case, so "alpha" comes before "Beta". The query listens on all three
     * tables, so a change to Site or to the limit rows also makes it run again.
     */
    fun <T : Any> createOrderedUniqueItemsQuery(mapper: (id: Int, name: String) -> T): Query<T> = Query(
        764872680,
        arrayOf("Partner", "Site", "DatasetDimensionMetaLimit"),
        driver,
        "Partner.sq",
        "getOrderedListOfUniqueItems",
        "SELECT DISTINCT id, name FROM Partner WHERE id IN (\nSELECT partnerId FROM Site JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.dimensionId = Site.dimensionId\n) ORDER BY name COLLATE NOCASE ASC"
    ) { cursor -> mapIdNameRow(mapper, this, cursor) }
    /**
     * The UPDATE and the INSERT OR IGNORE run in a single transaction. When no row exists, the
     * insert adds it. When one exists, the update renames it, and the insert is skipped only if it
     * conflicts with a constraint on id. The notification follows the transaction.
     */
    fun updatePartnerName(name: String, id: Int) {
        transaction {
            upsertPartnerInTransaction(partnerQueries = this@PartnerQueries, name = name, id = id, transaction = this@transaction)
        }
        notifyQueries(178075485) { emit ->
            notifyPartnerChanged(emit = emit)
        }
    }
    /**
     * Also emits "Site", so queries on that table run again.
     */
    fun deleteAllPartners() {
        driver.execute(identifier = -332381573, sql = "DELETE FROM Partner", parameters = 0)
        notifyQueries(-332381573) { emit ->
            notifyPartnerAndSiteChanged(emit = emit)
        }
    }
    /**
     * createArguments(3) gives "(?, ?, ?)". Because the SQL text changes with the collection size,
     * identifier is null and the driver keeps no cached statement for it.
     */
    fun deletePartnersNotIn(id: Collection<Int>) {
        driver.execute(identifier = null, sql = "DELETE FROM Partner WHERE id NOT IN ${createArguments(id.size)}", parameters = id.size)
        { bindIdList(ids = id, partnerQueries = this@PartnerQueries, execute = this) }
        notifyQueries(-338133231) { emit ->
            notifyPartnerAndSiteTables(emit = emit)
        }
    }
    fun deletePartnersIn(id: Collection<Int>) {
        // As deletePartnersNotIn: the SQL text changes with id.size, so the identifier is null.
        driver.execute(identifier = null, sql = "DELETE FROM Partner WHERE id IN ${createArguments(id.size)}", parameters = id.size)
        { bindIdList(ids = id, partnerQueries = this@PartnerQueries, execute = this) }
        notifyQueries(-338133232) { emit ->
            notifyPartnerAndSiteTables(emit = emit)
        }
    }
    /**
     * Sorts by name and breaks ties by id, so two partners with the same name always come back in
     * the same order.
     */
    fun selectAllPartners(): Query<Partner2> =
        this.createSelectAllPartnersQuery { id: Int, name: String -> Partner2(id = id, name = name) }
    fun <T : Any> createSelectAllPartnersQuery(mapper: (id: Int, name: String) -> T): Query<T> = Query(
        -82624101,
        arrayOf("Partner"),
        driver,
        "Partner.sq",
        "get",
        "SELECT * FROM Partner ORDER BY name, id"
    ) { cursor -> mapPartnerRow(mapper, this, cursor) }
    /**
     * Works like mapIdNameRow but depends on the column order of SELECT * being id then name.
     */
    private inline fun <T : Any> mapPartnerRow(mapper: (id: Int, name: String) -> T, partnerQueries: PartnerQueries, cursor: SqlCursor) = mapper(partnerQueries.PartnerAdapter.idAdapter.decode(cursor.getLong(0)!!), cursor.getString(1)!!)

    /**
     * Index 0 is the SET name and index 1 is the WHERE id, matching the order of the placeholders.
     */
    private fun bindUpdatePartner(
        name: String,
        partnerQueries: PartnerQueries,
        id: Int,
        execute: SqlPreparedStatement,
    ) {
        execute.bindString(0, name)
        execute.bindLong(1, partnerQueries.PartnerAdapter.idAdapter.encode(id))
    }

    /**
     * Binds id then name, matching the INSERT column list.
     */
    private fun bindInsertPartner(
        partnerQueries: PartnerQueries,
        id: Int,
        name: String,
        execute: SqlPreparedStatement,
    ) {
        execute.bindLong(0, partnerQueries.PartnerAdapter.idAdapter.encode(id))
        execute.bindString(1, name)
    }

    /**
     * Binds in iteration order from index 0, so ids [4, 9] bind 4 to index 0 and 9 to index 1.
     */
    private fun bindIdList(
        ids: Collection<Int>,
        partnerQueries: PartnerQueries,
        execute: SqlPreparedStatement,
    ) {
        ids.forEachIndexed { index, element ->
            execute.bindLong(index, partnerQueries.PartnerAdapter.idAdapter.encode(element))
        }
    }

    // Renames an existing partner, then inserts it if it did not exist yet.
    private fun upsertPartnerInTransaction(
        partnerQueries: PartnerQueries,
        name: String,
        id: Int,
        transaction: TransactionWithoutReturn,
    ) {
        // Both statements use partnerQueries.driver and run inside the caller's transaction.
        partnerQueries.driver.execute(
            identifier = -668147762,
            sql = "UPDATE Partner SET name = ? WHERE id = ?",
            parameters = 2
        ) {
            bindUpdatePartner(name, partnerQueries, id, this@execute)
        }
        partnerQueries.driver.execute(
            identifier = -668147761,
            sql = "INSERT OR IGNORE INTO Partner (\n    id,\n    name\n) VALUES (?, ?)",
            parameters = 2
        ) {
            bindInsertPartner(partnerQueries, id, name, this@execute)
        }
    }
}

/**
 * Emits only "Partner", yet orderedUniqueItemsQuery also runs again because it lists Partner among
 * its tables.
 */
private fun notifyPartnerChanged(emit: (table: String) -> Unit) {
    emit("Partner")
}

/**
 * Emits Partner and Site, so queries on either table run again.
 */
private fun notifyPartnerAndSiteChanged(emit: (table: String) -> Unit) {
    emit("Partner")
    emit("Site")
}

private fun notifyPartnerAndSiteTables(emit: (table: String) -> Unit) {
    emit("Partner")
    emit("Site")
}

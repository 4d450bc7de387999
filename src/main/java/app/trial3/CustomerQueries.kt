/*
 * Runs SQL on the Customer table through a SqlDriver and returns reads as observable Query
 * objects. Each cursor row passes through the customer id adapter, which turns the stored Long
 * into an Int, and then goes to a caller mapper, with Customer2 as the default. Writes run their
 * statements directly and then call notifyQueries with the table names they touched, so live
 * queries whose queryKeys include those names run again.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Every read decodes ids and every write encodes them through CustomerAdapter.idAdapter, so the
 * adapter must convert in both directions.
 */
class CustomerQueries(
    driver: SqlDriver,
    private val CustomerAdapter: Customer2.CustomerIdAdapters,
) : TransacterImpl(driver) {
    fun orderedUniqueCustomers(): Query<Customer2> = orderedUniqueCustomersMapped { id, name ->
        Customer2(
            id = id,
            name = name,
        )
    }

    /**
     * Returns customers that own at least one Site whose dimensionId has a
     * DatasetDimensionMetaLimit row, without duplicates and sorted by name ignoring case. Site and
     * DatasetDimensionMetaLimit are in queryKeys because changes to either table can change this
     * result.
     */
    fun <T : Any> orderedUniqueCustomersMapped(mapper: (id: Int, name: String) -> T): Query<T> =
        Query(
            identifier = -1001883524,
            queryKeys = arrayOf(
                "Customer",
                "Site",
                "DatasetDimensionMetaLimit",
            ),
            driver = driver,
            fileName = "Customer.sq",
            label = "getOrderedListOfUniqueItems",
            query = """SELECT DISTINCT id, name FROM Customer WHERE id IN (
            |SELECT customerId FROM Site JOIN DatasetDimensionMetaLimit ON DatasetDimensionMetaLimit.dimensionId = Site.dimensionId
            |) ORDER BY name COLLATE NOCASE ASC""".trimMargin(),
            mapper = { cursor ->
                mapOrderedUniqueRow(
                    mapper = mapper,
                    queries = this,
                    cursor = cursor,
                )
            },
        )

    fun upsertCustomerName(
        name: String,
        id: Int,
    ) {
        // The UPDATE and the INSERT run in one transaction, so both apply or neither does;
        // listeners are notified only after the transaction block returns.
        transaction { upsertCustomer(name, id) }
        notifyQueries(
            -937171471,
            tableProvider = { notifyCustomerChanged(it) },
        )
    }

    fun deleteAll() {
        // The notify call reuses this statement's identifier as its key and tells listeners on
        // both Customer and Site.
        driver.execute(1169321999, """DELETE FROM Customer""", 0)
        notifyQueries(
            1169321999,
            tableProvider = { notifyCustomerAndSiteChanged(it) },
        )
    }

    fun deleteAllExcept(id: Collection<Int>) {
        val code_id = createArguments(id.size)
        // createArguments builds one placeholder per id, so ids [3, 7] make the SQL end in NOT IN
        // (?, ?). The null identifier keeps the driver from caching a statement whose text changes
        // with the collection size.
        driver.execute(null, """DELETE FROM Customer WHERE id NOT IN ${code_id}""", id.size) {
            bindIds(id, this@CustomerQueries, this)
        }
        notifyQueries(
            -29430107,
            tableProvider = {
                notifySiteAndCustomerChanged(it)
            },
        )
    }

    /**
     * Returns every customer ordered by name, with id breaking ties between equal names; no
     * COLLATE NOCASE is applied here.
     */
    fun allCustomers(): Query<Customer2> = allCustomersMapped { id, name ->
        Customer2(
            id = id,
            name = name,
        )
    }

    fun <T : Any> allCustomersMapped(mapper: (id: Int, name: String) -> T): Query<T> =
        Query(
            identifier = 1994141231,
            queryKeys = arrayOf(
                "Customer",
            ),
            driver = driver,
            fileName = "Customer.sq",
            label = "get",
            query = "SELECT * FROM Customer ORDER BY name, id",
            mapper = { cursor ->
                mapAllRow(
                    mapper = mapper,
                    queries = this,
                    cursor = cursor,
                )
            },
        )

    /**
     * Reads id from column 0 and name from column 1; a null in either column throws at the !!
     * operator.
     */
    private fun <T : Any> mapOrderedUniqueRow(
        mapper: (Int, String) -> T,
        queries: CustomerQueries,
        cursor: SqlCursor
    ): T = mapper(
        queries.CustomerAdapter.idAdapter.decode(cursor.getLong(0)!!),
        cursor.getString(1)!!,
    )

    /**
     * The positional reads match mapOrderedUniqueRow. Because the query is SELECT *, this relies
     * on Customer's first two columns being id and name.
     */
    private fun <T : Any> mapAllRow(
        mapper: (Int, String) -> T,
        queries: CustomerQueries,
        cursor: SqlCursor
    ): T = mapper(
        queries.CustomerAdapter.idAdapter.decode(cursor.getLong(0)!!),
        cursor.getString(1)!!,
    )

    // Renames an existing customer, then inserts it if it did not exist yet.
    private fun upsertCustomer(
        name: String,
        id: Int,
    ) {
        driver.execute(
            1321351522,
            """UPDATE Customer SET name = ? WHERE id = ?""",
            2,
        ) {
            bindNameAndId(name, id, this)
        }
        // OR IGNORE drops the insert when it would break a constraint, so when id is a key, an
        // existing row keeps the name the UPDATE gave it instead of the statement failing.
        driver.execute(
            1321351523,
            """INSERT OR IGNORE INTO Customer (
            |    id,
            |    name
            |) VALUES (?, ?)""".trimMargin(),
            2,
        ) {
            bindIdAndName(id, name, this)
        }
    }

    private fun bindNameAndId(
        name: String,
        id: Int,
        execute: SqlPreparedStatement
    ) {
        // Indices follow the UPDATE text: 0 is the SET name placeholder and 1 is the WHERE id
        // placeholder.
        execute.bindString(0, name)
        execute.bindLong(1, CustomerAdapter.idAdapter.encode(id))
    }

    private fun bindIdAndName(
        id: Int,
        name: String,
        execute: SqlPreparedStatement
    ) {
        // Indices follow the INSERT column list (id, name), the reverse of bindNameAndId.
        execute.bindLong(0, CustomerAdapter.idAdapter.encode(id))
        execute.bindString(1, name)
    }

    private fun notifyCustomerChanged(emit: (String) -> Unit) {
        emit("Customer")
    }

    private fun notifyCustomerAndSiteChanged(emit: (String) -> Unit) {
        emit("Customer")
        emit("Site")
    }

    // Binds each id to its placeholder in the NOT IN list.
    private fun bindIds(
        id: Collection<Int>,
        queries: CustomerQueries,
        execute: SqlPreparedStatement
    ) {
        // Indices start at zero and follow the collection's iteration order, so they line up with
        // the placeholders that createArguments produced for the same size.
        id.forEachIndexed { index, id_ ->
            execute.bindLong(index, queries.CustomerAdapter.idAdapter.encode(id_))
        }
    }

    private fun notifySiteAndCustomerChanged(emit: (String) -> Unit) {
        emit("Customer")
        emit("Site")
    }
}

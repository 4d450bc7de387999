package app.trial3

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlinx.datetime.Instant

/**
 * Runs the fact statements on the given driver. Instant values become text through resolver's
 * timestampAdapter, and stored orders become Int? through brameTorAdapter, so both adapters
 * must match the format of the stored columns.
 */
class FactQueries(
    driver: SqlDriver,
    private val resolver: FactAdapter,
    private val brameTorAdapter: BrameTor2.BrameTorAdapters,
) : TransacterImpl(driver) {

    // Statement binders, change emitters and cursor readers used by the fact queries.
    // Each binder fills six parameters; the third value is bound to three placeholders.
    private companion object {
        /**
         * Binding is positional: index 0 takes first, 1 the encoded timestamp, 2 to 4 repeated,
         * and 5 last. The SQL must list its placeholders in this order, because moving one shifts
         * every later value into the wrong slot.
         */
        private fun bindFactStatement01(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            // A null first is bound as SQL NULL, not rejected.
            statement.bindString(0, first)
            // Only the timestamp goes through an adapter; the other five slots take their strings
            // as given. Because timestamp is non-null, this slot is never NULL.
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            // All three slots are filled from one argument, so they can never differ; a null
            // repeated makes all three NULL together.
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            // Six values in all, so the statement needs placeholders for indexes 0 through 5.
            statement.bindString(5, last)
        }

        /**
         * Notifies listeners registered under the key "Fact" after a statement changes that table.
         * The string must match the key that queries on the table listen for, or those queries
         * will not refresh.
         */
        private fun emitFactChange01(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same six-slot layout and null handling as bindFactStatement01.
         */
        private fun bindFactStatement02(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        /**
         * The !! throws NullPointerException if column 0 is NULL, so this reader suits only a
         * result column that can never be NULL.
         */
        private fun readFlag01(cursor: SqlCursor): Boolean = cursor.getBoolean(0)!!

        private fun bindFactStatement03(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange02(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement04(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange03(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun emitFactChange04(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement05(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange05(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * The !! throws NullPointerException on a NULL column 0. mapText is the reader that lets
         * null through.
         */
        private fun readText01(cursor: SqlCursor): String = cursor.getString(0)!!

        private fun bindFactStatement06(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange06(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement07(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun bindFactStatement08(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange07(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement09(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange08(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same non-null rule as readText01: a NULL in column 0 throws instead of returning.
         */
        private fun readText02(cursor: SqlCursor): String = cursor.getString(0)!!

        private fun emitFactChange09(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement10(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange10(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement11(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange11(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement12(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun bindFactStatement13(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange12(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement14(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange13(emit: (String) -> Unit) {
            emit("Fact")
        }

        // Reads the first column as a stored order and decodes it before mapping.
        private fun <T : Any> mapMeasurementOrder(
            mapper: (Int?) -> T,
            queries: FactQueries,
            cursor: SqlCursor,
        ): T = mapper(
            cursor.getLong(0)?.let { queries.brameTorAdapter.measurementOrderAdapter.decode(it) }
        )

        private fun emitFactChange14(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement15(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange15(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * A null orderId is kept rather than rejected, so callers must handle
         * MaxMeasurementOrder(null).
         */
        private fun toMaxMeasurementOrder(orderId: Int?): MaxMeasurementOrder = MaxMeasurementOrder(orderId)

        private fun bindFactStatement16(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange16(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement17(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun bindFactStatement18(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange17(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement19(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange18(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun emitFactChange19(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement20(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange20(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Passes a NULL column 0 to mapper as null, unlike readText01 and readText02, which throw.
         * The mapper decides what null means.
         */
        private fun <T : Any> mapText(mapper: (String?) -> T, cursor: SqlCursor): T =
            mapper(cursor.getString(0))

        private fun bindFactStatement21(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange21(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement22(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        /**
         * A null value is kept, so LastPropagationUpdate(null) reaches the caller when column 0 is
         * NULL.
         */
        private fun toLastPropagationUpdate(value: String?): LastPropagationUpdate = LastPropagationUpdate(value)

        private fun bindFactStatement23(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange22(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement24(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange23(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun emitFactChange24(emit: (String) -> Unit) {
            emit("Fact")
        }

        private fun bindFactStatement25(
            first: String?,
            queries: FactQueries,
            timestamp: Instant,
            repeated: String?,
            last: String?,
            statement: SqlPreparedStatement,
        ) {
            statement.bindString(0, first)
            statement.bindString(1, queries.resolver.timestampAdapter.encode(timestamp))
            statement.bindString(2, repeated)
            statement.bindString(3, repeated)
            statement.bindString(4, repeated)
            statement.bindString(5, last)
        }

        private fun emitFactChange25(emit: (String) -> Unit) {
            emit("Fact")
        }

        /**
         * Same rule as readFlag01: a NULL column 0 throws instead of mapping to false.
         */
        private fun readFlag02(cursor: SqlCursor): Boolean = cursor.getBoolean(0)!!
    }
}

package app.trial3

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlinx.datetime.Instant

// Statement binders, table notifiers and cursor readers used by the fact queries.
class FactQueries(
  driver: SqlDriver,
  private val factAdapter: FactAdapter,
  private val dataset_sampleAdapter: Dataset_sample.Adapter,
  private val dataset_stateAdapter: Dataset_state.Adapter,
) : TransacterImpl(driver) {
  // The second value fills three placeholders of the statement.
  private fun bindFactRow(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    // Indices are zero-based and positional. Reordering these calls or their numbers moves values
    // into other placeholders without any error.
    execute.bindString(0, first)
    // The encoding comes from the adapter of the queries argument, not from this instance. The
    // stored text therefore follows whichever FactQueries is passed in.
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    // Slots 2, 3 and 4 all take second, so dropping any of these lines leaves a placeholder
    // unbound. With first "a", second "b" and third "c", slots 0 to 5 hold a, the encoded
    // timestamp, b, b, b, c.
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact(emit: (String) -> Unit) {
    // The emit callback receives the table name "Fact". With SQLDelight's query notification,
    // listeners on that table hear of the write only if this name matches the table exactly.
    emit("Fact")
  }

  private fun bindFactRow2(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    // Same six-slot layout as bindFactRow: first, the encoded timestamp, second three times, then
    // third. Keep it in step with the statement it binds.
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun bindFactRow3(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    // Same layout as bindFactRow. A statement with a different placeholder count needs its own
    // binder rather than this one.
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact2(emit: (String) -> Unit) {
    // Reports the same table name as emitFact, so listeners on Fact hear of this statement as
    // well.
    emit("Fact")
  }

  private fun bindFactRow4(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact3(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun readBoolean2(cursor: SqlCursor): Boolean {
    // The !! throws NullPointerException when column 0 is NULL. This reader only fits a column
    // that never holds NULL.
    val value = cursor.getBoolean(0)!!
    return value
  }

  private fun emitFact4(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow5(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    // As in bindFactRow, the timestamp is read through queries.factAdapter, and the repeated
    // second fills slots 2 to 4.
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact5(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow6(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact6(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindKey(value_: String?, execute: SqlPreparedStatement) {
    // value_ may be null, and a null binds SQL NULL at slot 0 rather than a string.
    execute.bindString(0, value_)
  }

  private fun bindFactRow7(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact7(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow8(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact8(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact9(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow9(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact10(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow10(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact11(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact12(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow11(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact13(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow12(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact14(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow13(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact15(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindDatasetId(queries: FactQueries, id: Int, execute: SqlPreparedStatement) {
    // The Int id is turned into the stored Long by the dataset_id adapter of dataset_sample. Any
    // change to that adapter changes every value bound here.
    execute.bindLong(0, queries.dataset_sampleAdapter.dataset_idAdapter.encode(id))
  }

  private fun bindFactRow14(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact16(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact17(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow15(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact18(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow16(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact19(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow17(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact20(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact21(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow18(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact22(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow19(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact23(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow20(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun bindDatasetId2(queries: FactQueries, id: Int, execute: SqlPreparedStatement) {
    // Same encoding as bindDatasetId. Both bind only slot 0, so each fits a statement with one
    // placeholder.
    execute.bindLong(0, queries.dataset_sampleAdapter.dataset_idAdapter.encode(id))
  }

  private fun emitFact24(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow21(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact25(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun emitFact26(emit: (String) -> Unit) {
    emit("Fact")
  }

  private fun bindFactRow22(
    first: String,
    queries: FactQueries,
    timestamp: Instant,
    second: String,
    third: String,
    execute: SqlPreparedStatement,
  ) {
    execute.bindString(0, first)
    execute.bindString(1, queries.factAdapter.timestampAdapter.encode(timestamp))
    execute.bindString(2, second)
    execute.bindString(3, second)
    execute.bindString(4, second)
    execute.bindString(5, third)
  }

  private fun emitFact27(emit: (String) -> Unit) {
    emit("Fact")
  }
}

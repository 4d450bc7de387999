package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.Instant

// Each update sets one measurement column and records the updated attribute name
// once in the comma-separated updatedAttributes list.
public class FactQueries(driver: SqlDriver) : TransacterImpl(driver) {
    public fun queryAllIds(): Query<*> = getMaxMeasurementOrder { order ->
        mapMaxMeasurementOrder(order)
    }

    public fun queryByValue(value: String?): Query<*> = GetAllFactIdsInVisit(value) { cursor ->
        mapGetAllFactIdsInVisit(cursor)
    }

    public fun countFactsInVisit(value: String?): Query<*> = CountFactsInVisit(value) { cursor ->
        mapCountFactsInVisit(cursor)
    }

    public fun doesFactExist(id: String): Query<*> = DoesFactExist(id) { cursor ->
        mapDoesFactExist(cursor)
    }

    /**
     * This returns historyId for every row, including soft-deleted ones, because there is no
     * isDeleted filter. There is no DISTINCT, so repeated historyIds come back repeated. The table
     * list "Fact" is what makes this query re-run after the notifications sent by the update and
     * delete methods.
     */
    public fun queryAllHistoryIds(): Query<*> = Query(
        -855105244,
        arrayOf("Fact"),
        driver,
        "Fact.sq",
        "getAllHistoryIds",
        "SELECT historyId FROM Fact"
    ) { cursor ->
        mapGetAllHistoryIds(cursor)
    }

    /**
     * This removes every row, soft-deleted rows included, unlike the updates, which skip rows with
     * isDeleted set.
     */
    public fun deleteAllFacts() {
        driver.execute(-391214399, "DELETE FROM Fact", 0)
        // This uses the same identifier as the execute above, so listeners on Fact re-run their
        // queries once the table is empty.
        notifyQueries(-391214399, ::emitDeleteAllFactsTables)
    }

    /**
     * Sets mes_3 on a fact that is not soft-deleted and stamps it with the given timestamp. If the
     * id has no row, or the row's isDeleted is not 0, nothing changes and no error is raised. A
     * null value stores SQL NULL in the column. The timestamp is overwritten even when the new
     * value equals the stored one.
     */
    public fun updateFactMes3(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        // The driver may cache the prepared statement under this identifier, so the number must
        // stay unique to this SQL text. The same number is passed to notifyQueries below. The 6
        // must equal the count of ? placeholders: value, timestamp, the attribute name at three
        // places, then factId. A 'draft' row stays 'draft'; any other state, NULL included,
        // becomes 'committed'. The list check wraps both the list and the name in commas, so only
        // whole entries match. For example, with the list "mes_13,mes_30" and the name "mes_3",
        // instr(",mes_13,mes_30,", ",mes_3,") is 0, so the list becomes "mes_13,mes_30,mes_3". A
        // second call finds ",mes_3," and leaves the list as it is.
        driver.execute(-1735622767,
            """UPDATE Fact
SET
  mes_3 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            // The attribute name is passed once here and fills three placeholders: the empty-list
            // case, the membership test and the append.
            bindUpdateFactMes3(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        // This runs after execute so that listeners re-query and see the new row. Inside a
        // transaction on this Transacter, the notification waits until commit. The rows-affected
        // result is not checked, so listeners are notified even when the WHERE matched no row.
        notifyQueries(-1735622767, ::emitUpdateFactMes3Tables)
    }

    /**
     * This follows the same rules as updateFactMes3, applied to mes_6. Each update method carries
     * its own copy of the SQL and its own statement identifier, so a change to the state or list
     * logic must be made in every copy.
     */
    public fun updateFactMes6(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(-1735622764,
            """UPDATE Fact
SET
  mes_6 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes6(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(-1735622764, ::emitUpdateFactMes6Tables)
    }

    public fun updateFactMes11(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269058,
            """UPDATE Fact
SET
  mes_11 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes11(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269058, ::emitUpdateFactMes11Tables)
    }

    public fun updateFactMes12(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269059,
            """UPDATE Fact
SET
  mes_12 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes12(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269059, ::emitUpdateFactMes12Tables)
    }

    public fun updateFactMes13(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269060,
            """UPDATE Fact
SET
  mes_13 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes13(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269060, ::emitUpdateFactMes13Tables)
    }

    public fun updateFactMes14(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269061,
            """UPDATE Fact
SET
  mes_14 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes14(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269061, ::emitUpdateFactMes14Tables)
    }

    public fun updateFactMes15(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269062,
            """UPDATE Fact
SET
  mes_15 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes15(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269062, ::emitUpdateFactMes15Tables)
    }

    public fun updateFactMes28(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269096,
            """UPDATE Fact
SET
  mes_28 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes28(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269096, ::emitUpdateFactMes28Tables)
    }

    public fun updateFactMes29(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269097,
            """UPDATE Fact
SET
  mes_29 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes29(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269097, ::emitUpdateFactMes29Tables)
    }

    public fun updateFactMes30(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269119,
            """UPDATE Fact
SET
  mes_30 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes30(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269119, ::emitUpdateFactMes30Tables)
    }

    public fun updateFactMes43(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269153,
            """UPDATE Fact
SET
  mes_43 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes43(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269153, ::emitUpdateFactMes43Tables)
    }

    public fun updateFactMes44(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269154,
            """UPDATE Fact
SET
  mes_44 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes44(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269154, ::emitUpdateFactMes44Tables)
    }

    public fun updateFactMes45(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269155,
            """UPDATE Fact
SET
  mes_45 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes45(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269155, ::emitUpdateFactMes45Tables)
    }

    public fun updateFactMes46(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269156,
            """UPDATE Fact
SET
  mes_46 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes46(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269156, ::emitUpdateFactMes46Tables)
    }

    public fun updateFactMes59(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269190,
            """UPDATE Fact
SET
  mes_59 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes59(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269190, ::emitUpdateFactMes59Tables)
    }

    public fun updateFactMes60(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269212,
            """UPDATE Fact
SET
  mes_60 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes60(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269212, ::emitUpdateFactMes60Tables)
    }

    public fun updateFactMes61(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269213,
            """UPDATE Fact
SET
  mes_61 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes61(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269213, ::emitUpdateFactMes61Tables)
    }

    public fun updateFactMes74(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269247,
            """UPDATE Fact
SET
  mes_74 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes74(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269247, ::emitUpdateFactMes74Tables)
    }

    public fun updateFactMes75(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269248,
            """UPDATE Fact
SET
  mes_75 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes75(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269248, ::emitUpdateFactMes75Tables)
    }

    public fun updateFactMes76(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269249,
            """UPDATE Fact
SET
  mes_76 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes76(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269249, ::emitUpdateFactMes76Tables)
    }

    public fun updateFactMes77(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269250,
            """UPDATE Fact
SET
  mes_77 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes77(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269250, ::emitUpdateFactMes77Tables)
    }

    public fun updateFactMes78(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String
    ) {
        driver.execute(2030269251,
            """UPDATE Fact
SET
  mes_78 = ?,
  timestamp = ?,
  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
  updatedAttributes = CASE
    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    ELSE updatedAttributes || ',' || ?
  END
WHERE id = ? AND isDeleted = 0""",
            6) {
            bindUpdateFactMes78(value, this@FactQueries, timestamp, updatedAttribute, factId, this)
        }
        notifyQueries(2030269251, ::emitUpdateFactMes78Tables)
    }
}

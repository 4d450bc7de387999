/*
 * Writes the TrialCustomer table, which pairs trial ids with customer ids. It inserts single
 * pairs, deletes every pair, or deletes the pairs of a set of trials. Each write emits the
 * TrialCustomer table name once its statement has run, so queries listening on that table are
 * notified. Nothing here reads the table.
 */
package app.trial3

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class TrialCustomerQueries(
    driver: SqlDriver,
    private val TrialCustomerAdapter: IdAdapters,
) : TransacterImpl(driver) {

    fun deleteAll() {
        // Clears every trial-customer pair at once, whatever the trial.
        driver.execute(
            identifier = -1_830_132_369,
            sql = """DELETE FROM TrialCustomer""",
            parameters = 0
        )
        notifyQueries(-1_830_132_369) { emit ->
            notifyDeleted(emit)
        }
    }

    /**
     * Deletes the customer links of the given trials.
     */
    fun deleteInTrials(trialId: Collection<Int>) {
        // The IN list is sized from the collection, so the SQL text varies and is run with a null
        // identifier. Trial ids are bound as plain longs in iteration order, so [3, 7] binds 3 at
        // index 0 and 7 at index 1.
        driver.execute(null, """DELETE FROM TrialCustomer WHERE trialId IN ${createArguments(trialId.size)}""", trialId.size) {
            trialId.forEachIndexed { index, trialId_ -> bindLong(index, trialId_.toLong()) }
        }
        notifyQueries(-1_830_132_370) { emit ->
            notifyDeleted(emit)
        }
    }

    fun insert(
        trialId: Int,
        customerId: Int,
    ) {
        // A plain INSERT is used, so each call adds exactly one pair and nothing is updated or
        // skipped here.
        driver.execute(
            identifier = -831057952,
            sql = """
                |INSERT INTO TrialCustomer (
                |    trialId,
                |    customerId
                |) VALUES (?, ?)
                """.trimMargin(),
            parameters = 2,
            binders = {
                bindInsert(
                    trialId,
                    customerId,
                    statement = this,
                )
            },
        )
        notifyQueries(-831057952) { emit ->
            notifyInserted(emit)
        }
    }

    /**
     * trialId goes to index 0 and customerId to index 1, following the INSERT column list; each is
     * encoded through its own adapter.
     */
    private fun SqlPreparedStatement.bindInsert(
        trialId: Int,
        customerId: Int,
        statement: SqlPreparedStatement,
    ) {
        statement.bindLong(
            0,
            TrialCustomerAdapter.trialIdAdapter.encode(trialId),
        )
        statement.bindLong(
            1,
            TrialCustomerAdapter.customerIdAdapter.encode(customerId),
        )
    }

    private fun notifyDeleted(emit: (String) -> Unit) {
        emit("TrialCustomer")
    }

    private fun notifyInserted(emit: (String) -> Unit) {
        emit("TrialCustomer")
    }
}

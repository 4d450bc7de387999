package app.db

import app.coroutines.AsyncResult
import app.coroutines.CoroutineKeys
import app.coroutines.Emitter
import app.coroutines.asyncResult
import app.db.util.runQuery

/**
 * Runs [block] against [db] and fails with [EmptyResultException] when it yields null.
 */
fun createFlow(
    db: SqlDatabase,
    transactional: Boolean,
    inTransaction: Boolean,
    block: Emitter
): AsyncResult<Any> {
    // Removes the job element from the query context before starting asyncResult.
    return asyncResult(db.queryContext().minusKey(CoroutineKeys.JobKey)) {
        // A null from runQuery becomes EmptyResultException; non-null values pass through.
        runQuery(db, transactional, inTransaction, block)
            ?: throw EmptyResultException("Query returned empty result set.")
    }
}

@JvmField
val LOCK: Any = Any()

/*
 * Runs a transaction body inside a driver transaction and ends that transaction whether or not the
 * body throws.
 */
package db.query

import database.SqlDriver

/**
 * A database or entity with the ability to create transactions.
 */
public abstract class DriverTransacter(
  driver: SqlDriver,
) : BaseTransacter(driver), Transacter {
  private fun <R> transactionWithWrapper(
    noEnclosing: Boolean,
    wrapperBody: (TransactionScope) -> R,
  ): R {
    val transaction = driver.newTransaction().value
    val enclosingTransaction = transaction.enclosingTransaction()

    // Nesting is refused only when noEnclosing is set; otherwise a nested call proceeds.
    if (enclosingTransaction != null && noEnclosing) {
      throw IllegalStateException("Already in a transaction")
    }

    var thrownException: Throwable? = null
    var returnValue: R? = null
    try {
      transaction.transacter = this
      returnValue = wrapperBody(TransactionWrapper(transaction))
      transaction.successful = true
    } catch (e: Throwable) {
      thrownException = e
    }

    transaction.endTransaction()

    return postTransactionCleanup(transaction, enclosingTransaction, thrownException, returnValue)
  }

  override fun transaction(
    noEnclosing: Boolean,
    body: TransactionScope.() -> Unit,
  ) {
    transactionWithWrapper(noEnclosing, body)
  }
}

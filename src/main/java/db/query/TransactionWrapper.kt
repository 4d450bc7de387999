/*
 * Wraps a Transacter.Transaction as the TransactionScope handed to transaction bodies.
 */
package db.query

internal class TransactionWrapper(
  private val transaction: Transacter.Transaction,
) : TransactionScope

/*
 * Pairs an Int customer id with a customer name, printed under a query-style label.
 */
package app.trial3

public data class CustomerIdAndName(
  public val customerId: Int,
  public val customer: String,
) {
  override fun toString(): String = """GetOrderedListOfUniqueCustomers(customerId=$customerId, customer=$customer)"""
}

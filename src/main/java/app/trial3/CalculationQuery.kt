/*
 * Holds one result row of a calculation query, made up of operation, columns, a BrameTor id and an
 * optional scheduled visit id. equals and hashCode both use all four fields, so equal rows match
 * as map keys and in sets.
 */
package app.trial3

public class CalculationQuery(
  public val operation: String,
  public val columns: String,
  public val brameTorId: Int,
  public val scheduledVisitId: Int?,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CalculationQuery) return false
    if (operation != other.operation) return false
    if (columns != other.columns) return false
    if (brameTorId != other.brameTorId) return false
    if (scheduledVisitId != other.scheduledVisitId) return false
    return true
  }

  override fun hashCode(): Int {
    var result = operation.hashCode()
    result = 31 * result + columns.hashCode()
    result = 31 * result + brameTorId
    // A null scheduledVisitId adds 0, so rows that differ only in having it null or set usually
    // hash differently.
    result = 31 * result + (scheduledVisitId?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String = "GetCalculationQueryForMeasurementMetas(operation=$operation, columns=$columns, brameTorId=$brameTorId, scheduledVisitId=$scheduledVisitId)"
}

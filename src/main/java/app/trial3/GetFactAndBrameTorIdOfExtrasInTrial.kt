package app.trial3

/**
 * One result row; brameTorId may be null while factId never is.
 */
public data class GetFactAndBrameTorIdOfExtrasInTrial(
  public val factId: String,
  public val brameTorId: Int?,
)

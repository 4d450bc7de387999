package app.trial3

/**
 * Single text column 0 of a Fact query, kept null when the column is NULL.
 */
public data class LastPropagationUpdate(
  public val value: String?,
)

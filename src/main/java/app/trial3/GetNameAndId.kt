/*
 * Holds one result row with an Int id and a String name.
 */
package app.trial3

public data class GetNameAndId(
  public val id: Int,
  public val name: String,
)

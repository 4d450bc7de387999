/*
 * Holds a partner's id and name, with equality and hashing over both fields. The nested
 * PartnerAdapter carries the Int-to-Long column adapter for id.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

public class Partner2(
  public val id: Int,
  public val name: String,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Partner2) return false
    if (id != other.id) return false
    if (name != other.name) return false
    return true
  }

  override fun hashCode(): Int {
    var result = id
    result = 31 * result + name.hashCode()
    return result
  }

  /**
   * The printed label reads Partner, not Partner2.
   */
  override fun toString(): String =
      """
      Partner(id=$id, name=$name)
      """.trimIndent()

  public class PartnerAdapter(
    public val idAdapter: ColumnAdapter<Int, Long>,
  )
}

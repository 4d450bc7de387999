/*
 * Immutable value pairing a display title with a reason code. Two options are equal only when both
 * title and code match, and the hash mixes the same two fields so that equal options hash alike.
 */
package app.changereason

class ChangeReasonOption(
  /**
   * Title describing the reason for the change.
   */
  val title: String,
  /**
   * Code identifying the reason.
   */
  val code: String,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ChangeReasonOption) return false

    if (title != other.title) return false
    if (code != other.code) return false

    return true
  }

  override fun hashCode(): Int {
    var result = title.hashCode()
    result = 31 * result + code.hashCode()
    return result
  }

  override fun toString(): String {
    return "ChangeReasonOption(title=$title, code=$code)"
  }
}

/*
 * An immutable row holding an id with operation, type and brameTorId text.
 */
package com.elberix.quicktrialscore

public data class DerivedTraitOperation(
  public val id: Long,
  public val operation: String,
  public val type: String,
  public val brameTorId: String,
)

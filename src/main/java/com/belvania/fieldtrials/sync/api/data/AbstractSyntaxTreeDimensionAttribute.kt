/*
 * Holds a dimension code and a dimension attribute code read from JSON, ignoring unknown keys. Two
 * instances are equal when both codes match, so they can serve as value keys.
 */
package com.belvania.fieldtrials.sync.api.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class AbstractSyntaxTreeDimensionAttribute {
  @JsonProperty("dimension_attribute_code")
  lateinit var dimensionAttributeCode: String

  @JsonProperty("dimension_code")
  lateinit var dimensionCode: String

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as AbstractSyntaxTreeDimensionAttribute

    if (dimensionCode != other.dimensionCode) return false
    if (dimensionAttributeCode != other.dimensionAttributeCode) return false

    return true
  }

  /**
   * Uses the same two fields as equals. Calling either method before both lateinit codes are set
   * throws UninitializedPropertyAccessException.
   */
  override fun hashCode(): Int {
    var result = dimensionCode.hashCode()
    result = 31 * result + dimensionAttributeCode.hashCode()
    return result
  }

}

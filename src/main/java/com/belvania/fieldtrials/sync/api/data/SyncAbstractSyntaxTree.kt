/*
 * Models one node of a tree read from JSON. Each node names an operation and may carry a constant
 * value and unit, a plot dimension attribute or an observation reference, plus a list of child
 * nodes of the same type. Equality and hashing walk the whole subtree, so two trees match only if
 * every node matches, in the same order.
 */
package com.belvania.fieldtrials.sync.api.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class SyncAbstractSyntaxTree {

  /**
   * Has no JsonProperty, so it binds to the key children. A leaf still needs an empty list,
   * because reading this property while it is unset throws, and equals, hashCode and the model
   * conversion all read it.
   */
  lateinit var children: List<SyncAbstractSyntaxTree>

  @JsonProperty("const_unit")
  var constUnit: String? = null

  @JsonProperty("const_value")
  var constValue: String? = null

  @JsonProperty("observation_reference")
  var observationReference: AbstractSyntaxTreeObservationReference? = null

  lateinit var operation: String

  @JsonProperty("plot_dimension_attribute")
  var plotDimensionAttribute: AbstractSyntaxTreeDimensionAttribute? = null

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as SyncAbstractSyntaxTree

    if (operation != other.operation) return false
    if (constValue != other.constValue) return false
    if (constUnit != other.constUnit) return false
    if (plotDimensionAttribute != other.plotDimensionAttribute) return false
    if (observationReference != other.observationReference) return false
    if (children != other.children) return false

    return true
  }

  override fun hashCode(): Int {
    var result = operation.hashCode()
    result = 31 * result + (constValue?.hashCode() ?: 0)
    result = 31 * result + (constUnit?.hashCode() ?: 0)
    result = 31 * result + (plotDimensionAttribute?.hashCode() ?: 0)
    result = 31 * result + (observationReference?.hashCode() ?: 0)
    result = 31 * result + children.hashCode()
    return result
  }

}

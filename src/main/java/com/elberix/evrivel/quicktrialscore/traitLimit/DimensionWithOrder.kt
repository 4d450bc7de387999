/*
 * Pairs a dimension id with the order under which it is grouped when plots are filtered.
 */
package com.elberix.evrivel.quicktrialscore.traitLimit

data class DimensionWithOrder(val dimensionId: String,
                              val order: Int)

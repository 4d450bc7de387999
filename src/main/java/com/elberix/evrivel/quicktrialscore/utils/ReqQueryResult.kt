/*
 * One row counting entries for a dataset and dimension meta pair.
 */
package com.elberix.evrivel.quicktrialscore.utils

data class ReqQueryResult(val datasetId: String, val datasetDimensionMetaId: String, val count: Int)

/*
 * Row pairing a trial id with a dataset id; toPair turns it into a Pair.
 */
package com.elberix.evrivel.quicktrialscore.utils

data class MasterDatasetQueryResult(val trialId: String, val datasetId: String)

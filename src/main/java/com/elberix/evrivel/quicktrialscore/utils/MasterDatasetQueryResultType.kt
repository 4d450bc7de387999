/*
 * Query result type whose rows come back as MasterDatasetQueryResult objects.
 */
package com.elberix.evrivel.quicktrialscore.utils

data object MasterDatasetQueryResultType : QueryResultType<MasterDatasetQueryResult>()

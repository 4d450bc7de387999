/*
 * Pairs a table name with the query string that goes with it.
 */
package com.elberix.evrivel.quicktrialscore.models

data class TableCreationResult (val tableName: String, val query: String)

/*
 * Holds the file name the SQLite driver opens.
 */
package com.elberix.evrivel.quicktrialscore.database

class DatabaseInfo {
    companion object {
        val databaseName = "shared-db.db"
    }
}

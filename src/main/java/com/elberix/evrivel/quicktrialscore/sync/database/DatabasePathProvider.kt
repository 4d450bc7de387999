/*
 * Builds a storage path for a named database file under the tenant's info folder, adding a
 * production prefix only on the production server.
 */
package com.elberix.evrivel.quicktrialscore.sync.database

import com.elberix.evrivel.quicktrialscore.utils.Server
import com.elberix.evrivel.quicktrialscore.utils.UUIDProvider

class DatabasePathProvider(private val server: Server,
                                    private val tenantCode: String,
                                    private val uuidProvider: UUIDProvider) {

    fun getPath(name: String): String {
        // Tenant abc and name scores give production/abc/info/scores_<uuid>.db here, or
        // abc/info/scores_<uuid>.db elsewhere.
        return when (server) {
            Server.PRODUCTION -> "production/${getCommonPath(name)}"
            else -> getCommonPath(name)
        }
    }

    private fun getCommonPath(name: String): String {
        return "${getPathInBucket()}/${getUniqueName(name)}"
    }

    private fun getPathInBucket(): String {
        return "$tenantCode/info"
    }

    /**
     * Each call asks for a new UUID.
     */
    private fun getUniqueName(name: String): String {
        return "${name}_${uuidProvider.generateUUID()}.db"
    }
}

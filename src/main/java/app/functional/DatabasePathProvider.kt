/*
 * Resolves a remote database path of the form "<tenantCode>/info/<name>_<id>.db", taking a fresh
 * id from the generator on every resolvePath call; only the PRODUCTION environment adds a
 * "production/" prefix, e.g. "production/t1/info/main_<id>.db".
 */
package app.functional

import app.core.Environment2
import app.core.IdGenerator

class DatabasePathProvider(
    private val server: Environment2,
    private val tenantCode: String,
    private val uuidProvider: IdGenerator,
) {
    private fun buildPath(name: String): String {
        return infoDirectory() + "/" + fileName(name)
    }

    private fun infoDirectory() = "$tenantCode/info"

    private fun fileName(name: String): String {
        return "${name}_${uuidProvider.newUuid()}.db"
    }

    fun resolvePath(name: String): String {
        return when(server) {
            Environment2.PRODUCTION -> "production/" + buildPath(name)
            else -> buildPath(name)
        }
    }

}

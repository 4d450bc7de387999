/*
 * Turns a decoded validation error into an exception, so callers learn the failure kind by the
 * type they catch.
 */
package networking.models.response

import com.elberix.evrivel.quicktrialscore.networking.models.response.ValidationError
import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidRequestException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TenantExpiredException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.VersionOutOfDateException

@Throws(InvalidRequestException::class, TenantExpiredException::class, VersionOutOfDateException::class)
fun ValidationError.validate() {
    // Checks run in priority order: version beats tenant, both beat data errors; with everything
    // empty it returns normally.
    if (version.isNotEmpty()) {
        throw VersionOutOfDateException()
    }
    if (tenant.isNotEmpty()) {
        throw TenantExpiredException()
    }
    if (facts.isNotEmpty() || factLogs.isNotEmpty() || extras.isNotEmpty() || extraLogs.isNotEmpty() || dimensions.isNotEmpty()) {
        throw InvalidRequestException()
    }
}

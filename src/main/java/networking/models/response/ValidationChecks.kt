package networking.models.response

import ra.AppVersionException
import ra.DataException
import ra.TenantException

/**
 * Only the first non-empty group is thrown: app version, then tenant, then data.
 */
@Throws(DataException::class, TenantException::class, AppVersionException::class)
fun ValidationError.validate() {
    if (version.isNotEmpty()) {
        throw AppVersionException()
    }
    if (tenant.isNotEmpty()) {
        throw TenantException()
    }
    if (facts.isNotEmpty() || factLogs.isNotEmpty() || extras.isNotEmpty() || extraLogs.isNotEmpty()) {
        throw DataException()
    }
}

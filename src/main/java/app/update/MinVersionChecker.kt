/*
 * Keeps a local per-tenant record of app version compliance and turns it into an update status.
 * updateMinVersion fetches the tenant's status and grace-period end date from CloudSyncApi. It
 * converts the date to epoch millis at local midnight and replaces the tenant's stored row.
 * checkUpdateStatus later reads that row for the tenant and version code and maps it to
 * UpdateStatus. A failed fetch is logged and swallowed, so the previous row stays in effect.
 */
package app.update

import app.download2.CloudSyncApi
import app.trial3.AppVersionStatusQueries
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlin.time.Duration.Companion.milliseconds

class MinVersionChecker(
    private val db: AppVersionStatusQueries,
    private val api: CloudSyncApi,
    private val clock: Clock = Clock.System,
) {
    sealed class UpdateStatus {
        data object NoUpdate : UpdateStatus()
        data class UpdateAvailable(val hoursRemaining: Int) : UpdateStatus()
        data object UpdateRequired : UpdateStatus()
    }

    /**
     * Takes the time until this epoch-millis instant and truncates it to whole hours. For example,
     * 90 minutes ahead gives 1, and 30 minutes ahead gives 0.
     */
    private fun Long.hoursRemaining(): Int {
        val remainingMillis = this - clock.now().toEpochMilliseconds()
        return remainingMillis.milliseconds.inWholeHours.toInt()
    }

    // Parses the date and converts its start of day in the system time zone to epoch millis.
    private fun String.toEpochMillis(): Long? {
        return try {
            LocalDate.parse(this).atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds()
        } catch (_: Exception) {
            // An unparsable date becomes a null grace end, which checkUpdateStatus treats as
            // UpdateRequired.
            null
        }
    }

    private fun saveTenant(tenant: String, status: String, versionCode: Int, gracePeriodEnd: String?) {
        val gracePeriodEndMillis = gracePeriodEnd?.toEpochMillis()
        // The delete and insert run in one transaction, so the tenant keeps a single row and no
        // reader sees it missing.
        db.transaction {
            db.deleteByTenant(tenant)
            db.insertStatus(tenant, status, gracePeriodEndMillis, versionCode)
        }
    }

    fun checkUpdateStatus(tenant: String, versionCode: Int): UpdateStatus {
        // No matching row for this tenant and version code means NoUpdate.
        val status = db.selectStatusByTenant(tenant, versionCode).executeAsOneOrNull()
            ?: return UpdateStatus.NoUpdate

        return when (status.status) {
            "allowed" -> UpdateStatus.NoUpdate
            "blocked" -> UpdateStatus.UpdateRequired
            "in_grace_period" -> {
                val hours = status.grace_period_end?.hoursRemaining()
                // Fewer than one whole hour left, or a past end date, counts as expired.
                if (hours != null && hours > 0) {
                    UpdateStatus.UpdateAvailable(hours)
                } else {
                    UpdateStatus.UpdateRequired
                }
            }

            else -> UpdateStatus.NoUpdate
        }
    }

    suspend fun updateMinVersion(tenant: String, deviceId: String?, versionCode: Int) {
        try {
            val response = api.fetchDeviceCompliance(tenant, deviceId, versionCode.toString())
            saveTenant(tenant, response.status, versionCode, response.gracePeriodEndDate)
        } catch (e: Exception) {
            val logger = Logger
            val tag = logger.tag
            // The error is logged only when the configured minimum severity lets Error through.
            if (logger.config.minSeverity <= Severity.Error) {
                logger.processLog(Severity.Error, tag, e, "Failed to update minimum version")
            }
        }
    }
}

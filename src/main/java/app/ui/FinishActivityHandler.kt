package app.ui

import app.window.j_2
import kotlin.system.exitProcess
import login.AuthFlowCallbacks

/**
 * Returns RESULT_OK to the caller instead of navigating; the tenant slug is ignored.
 */
class FinishActivityHandler(
    private val activity: j_2
) : AuthFlowCallbacks {

    override fun showMigration() {
        activity.setResult(j_2.RESULT_OK)
        activity.finish()
    }

    override fun showTenantSelection(tenantSlug: String) {
        activity.setResult(j_2.RESULT_OK)
        activity.finish()
    }

    override fun exitApp() {
        exitProcess(0)
    }
}

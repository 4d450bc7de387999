/*
 * Handles the login flow's callbacks by closing the current activity. Migration and tenant
 * selection both finish it with RESULT_OK and ignore the tenant slug, and exitApp ends the whole
 * process with status 0.
 */
package app.ui

import android.app.Activity
import androidx.activity.ComponentActivity
import kotlin.system.exitProcess
import login.AuthFlowCallbacks

class FinishActivityHandler(
    private val activity: ComponentActivity
) : AuthFlowCallbacks {

    override fun showMigration() {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun showTenantSelection(tenantSlug: String?) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun exitApp() {
        exitProcess(0)
    }
}

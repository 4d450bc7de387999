/*
 * Drives navigation after login. Migration runs through an activity launched for a result, and the
 * main screen opens only when that activity returns RESULT_OK. Tenant selection starts its own
 * activity directly, and exitApp kills the process. Both routes that leave use finishAffinity to
 * close this activity and the ones below it in the task.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import app.media.Settings
import metrics.Analytics
import com.belvania.fieldtrials.MigrationSplashActivity
import com.belvania.fieldtrials.activities.SelectTenantActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import kotlin.system.exitProcess
import login.AuthFlowCallbacks

class StartupNavigator(
    private val activity: ComponentActivity,
    private val settings: Settings,
    private val selectiveSyncEnabledStore: Analytics
) : AuthFlowCallbacks {

    private fun persistSelectedTenant() {
        // Without a last tenant nothing is saved, and any previously stored flag stays in place.
        settings.lastTenant?.let { tenant ->
            selectiveSyncEnabledStore.save(tenant.isSelectiveSyncEnabled)
        }
    }

    /**
     * This registration runs while the object is being constructed, and the framework only accepts
     * it before the activity is started. The object therefore has to be created early in the
     * activity's life.
     */
    private val navigationLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                openMainScreen()
            }
        }

    private fun openMainScreen() {
        // Sync starts on opening only when no sync attempt has been recorded and the store returns
        // false. For example, a null last attempt with false gives true, while any recorded
        // attempt gives false.
        val startSync = settings.syncLastAttempt == null &&
                !selectiveSyncEnabledStore.get()

        val mainScreenIntent = Intent(activity, MainActivity::class.java)
        mainScreenIntent.putExtra("startSync", startSync)
        activity.startActivity(mainScreenIntent)
        activity.finishAffinity()
    }

    override fun showMigration() {
        // The flag is stored before migration launches, so openMainScreen can read it later.
        persistSelectedTenant()
        navigationLauncher.launch(Intent(activity, MigrationSplashActivity::class.java))
    }

    override fun showTenantSelection(tenantSlug: String?) {
        val intent = Intent(activity, SelectTenantActivity::class.java)
        intent.putExtra("selected_tenant", tenantSlug)
        activity.startActivity(intent)
        activity.finishAffinity()
    }

    override fun exitApp() {
        exitProcess(0)
    }
}

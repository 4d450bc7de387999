/*
 * Starts screens from MainActivity through explicit Intents that carry ids as extras, and shows
 * error and update dialogs. openPlot looks up a saved entry by name and opens site selection with
 * its trial, dataset and site. If the entry is missing or the lookup throws SQLException, it shows
 * a generic error dialog instead. Sync navigation reads a flag from the injected store to choose
 * between two sync screens, and the screen is started inside the callback given to the
 * storage-warning launcher.
 */
package app.ui2

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import app.inappmessaging.storage.AnalyticsDao
import com.google.android.gms.maps.model.LatLng
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.activities.SettingsActivity
import com.belvania.fieldtrials.activities.SyncActivity
import com.belvania.fieldtrials.activities.TrialDetailActivity
import com.belvania.fieldtrials.createsite.CreateSiteRouterActivity
import com.belvania.fieldtrials.mvvm.ui.MainActivity
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import com.belvania.fieldtrials.overview.OverviewSiteSelectionActivity
import com.belvania.fieldtrials.router.OverviewRouterActivity
import metrics.Analytics
import java.sql.SQLException
import storage.check.LowStorageDialogLauncher
import storage.check.RetentionStatus
import updatedialog.UpdateAvailableDialog
import updatedialog.UpdateRequiredDialog

class AppNavigator(
    private val context: MainActivity,
    private val plotStore: AnalyticsDao,
    private val showStorageWarningUseCase: LowStorageDialogLauncher,
    private val selectiveSyncEnabledStore: Analytics
) {
    /**
     * siteId is optional; when it is null, navigateToOverview leaves the site_id extra out.
     */
    data class NavigateToOverviewArgs(
        val trialId: Int,
        val visitId: String,
        val siteId: String?
    )

    data class NavigateToCreateSiteArgs(
        val trialId: Int
    )

    fun navigateToTrialDetail(trialId: Int) {
        val intent = Intent(context, TrialDetailActivity::class.java)
        /**
         * trial_id is the key in every Intent here that carries a trial, and it is always put as
         * an Int.
         */
        intent.putExtra("trial_id", trialId)
        context.startActivity(intent)
    }

    fun openPlot(plotId: String) {
        try {
            // The triple holds the trial id first, the dataset id second and the site id third, as
            // passed below.
            val savedPlot = plotStore.getAnalyticsByName(plotId)
            // A missing entry and a database failure end in the same dialog.
            if (savedPlot == null) {
                showErrorDialog()
            } else {
                navigateToOverviewSiteSelection(
                    plotId = plotId,
                    trialId = savedPlot.first,
                    datasetId = savedPlot.second,
                    siteId = savedPlot.third
                )
            }
        } catch (e: SQLException) {
            // Only SQLException is caught, so any other exception from the lookup reaches the
            // caller.
            showErrorDialog()
        }
    }

    fun navigateToOverview(args: NavigateToOverviewArgs) {
        val intent = Intent(context, OverviewRouterActivity::class.java)
        intent.putExtra("trial_id", args.trialId)
        // With no siteId, the extra is left out rather than put as null.
        if (args.siteId != null) {
            intent.putExtra("site_id", args.siteId)
        }
        intent.putExtra("visit_id", args.visitId)
        context.startActivity(intent)
    }

    fun navigateToCreateSite(args: NavigateToCreateSiteArgs) {
        val intent = Intent(context, CreateSiteRouterActivity::class.java)
        intent.putExtra("trial_id", args.trialId)
        context.startActivity(intent)
    }

    fun navigateToSettings() {
        val intent = Intent(context, SettingsActivity::class.java)
        context.startActivity(intent)
    }

    fun navigateToSyncByFlag() {
        // The flag is read once, before the warning, so the screen opened later matches the
        // listFlag passed to show.
        val useSelectiveSync = selectiveSyncEnabledStore.get()
        val listFlag = if (useSelectiveSync) "v2_list" else "v1_list"
        showStorageWarningUseCase.show(context, listFlag) {
            navigateToSyncScreen(
                useSelectiveSync = useSelectiveSync
            )
        }
    }

    private fun navigateToSyncScreen(useSelectiveSync: Boolean) {
        if (useSelectiveSync) {
            navigateToSyncSelective()
        } else {
            navigateToSync()
        }
    }

    private fun navigateToSync() {
        val intent = Intent(context, SyncActivity::class.java)
        // Only the classic sync screen gets an extra; the selective one is started with none.
        intent.putExtra("sync_back", true)
        context.startActivity(intent)
    }

    private fun navigateToSyncSelective() {
        context.startActivity(Intent(context, SyncSelectiveActivity::class.java))
    }

    /**
     * All four extras are always set, and siteId is non-null here, unlike in navigateToOverview.
     */
    private fun navigateToOverviewSiteSelection(plotId: String, trialId: Int, datasetId: Int, siteId: String) {
        val intent = Intent(context, OverviewSiteSelectionActivity::class.java)
        intent.putExtra("plot_id", plotId)
        intent.putExtra("trial_id", trialId)
        intent.putExtra("dataset_id", datasetId)
        intent.putExtra("site_id", siteId)

        context.startActivity(intent)
    }

    private fun showErrorDialog() {
        AlertDialog.Builder(context)
            .setTitle(R.string.dialog_error_title)
            .setMessage(R.string.dialog_error_message)
            .setPositiveButton(R.string.dialog_ok, this::onErrorDialogOk)
            .show()
    }

    /**
     * Empty handler, since an AlertDialog closes itself after a button press.
     */
    private fun onErrorDialogOk(dialog: DialogInterface, which: Int) {}

    /**
     * Both dialogs share the tag "UpdateDialogFragment"; available passes daysRemaining, required
     * takes no data.
     */
    fun showUpdateDialog(data: RetentionStatus) {
        val supportFragmentManager = context.supportFragmentManager
        // When isAvailable is false, daysRemaining is ignored.
        if (data.isAvailable) {
            UpdateAvailableDialog.newInstance(data.daysRemaining)
                .show(supportFragmentManager, "UpdateDialogFragment")
        } else {
            UpdateRequiredDialog.newInstance()
                .show(supportFragmentManager, "UpdateDialogFragment")
        }
    }

    fun openMapNavigation(latLng: LatLng) {
        // For example, latitude 48.1 and longitude 11.5 give google.navigation:q=48.1,11.5.
        val gmmIntentUri = Uri.parse(
            "google.navigation:q=" + latLng.latitude + "," + latLng.longitude
        )
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // With the package fixed, startActivity throws ActivityNotFoundException if that app is
        // missing or disabled.
        mapIntent.setPackage("com.google.android.apps.maps")
        context.startActivity(mapIntent)
    }

}

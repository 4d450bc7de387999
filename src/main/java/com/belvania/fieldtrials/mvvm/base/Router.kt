/*
 * Starts the app's screens from a held Context, one method per destination. Every intent sets
 * FLAG_ACTIVITY_NEW_TASK, which lets a non-Activity Context start an activity. Arguments travel as
 * string extras whose keys ("trial_id", "site_id", "visit_id" and so on) must match what the
 * target activities read. Only startPlayStore catches ActivityNotFoundException; in the other
 * methods it propagates to the caller.
 */
package com.belvania.fieldtrials.mvvm.base

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.belvania.fieldtrials.activities.SettingsActivity
import com.belvania.fieldtrials.activities.TrialDetailActivity
import com.belvania.fieldtrials.mvvm.ui.sync.SyncSelectiveActivity
import com.belvania.fieldtrials.overview.OverviewSiteSelectionActivity
import com.belvania.fieldtrials.router.OverviewRouterActivity
import com.belvania.fieldtrials.triallist.TrialListRouterActivity

class Router(private val context: Context) {

    fun startSettingsActivity() {
        val intent = Intent(context, SettingsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    fun startSyncActivity() {
        val intent = Intent(context, SyncSelectiveActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    fun startVisitSelection(plotId: String, trialId: String, datasetId: String, siteId: String) {
        val intent = Intent(context, OverviewSiteSelectionActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("plot_id", plotId)
        intent.putExtra("trial_id", trialId)
        intent.putExtra("dataset_id", datasetId)
        intent.putExtra("site_id", siteId)
        context.startActivity(intent)
    }

    fun startTrialDetails(trialId: String) {
        val intent = Intent(context, TrialDetailActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("trial_id", trialId)
        context.startActivity(intent)
    }

    /**
     * site_id is put only when siteId is non-null, so the receiving activity finds the extra
     * absent rather than set to null.
     */
    fun startOverviewRouter(trialId: String, visitId: String, siteId: String?) {
        val intent = Intent(context, OverviewRouterActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("trial_id", trialId)
        siteId?.let {
            intent.putExtra("site_id", it)
        }
        intent.putExtra("visit_id", visitId)
        context.startActivity(intent)
    }

    /**
     * Opens the store listing in one store app, fixed by setPackage; if that app is not installed,
     * the launch is dropped without notice.
     */
    fun startPlayStore() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.belvania.evrivel.app")
        intent.setPackage("com.android.vending")
        try {
            context.startActivity(intent)
        }catch (e: ActivityNotFoundException) {
            // No store app available; ignored
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK finishes the task's existing activities before the trial
     * list router starts, so Back does not return to earlier screens. The two flags are distinct
     * single bits, so adding them gives the same value as or-ing them.
     */
    fun moveToRegularSync() {
        val intent = Intent(context, TrialListRouterActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }
}

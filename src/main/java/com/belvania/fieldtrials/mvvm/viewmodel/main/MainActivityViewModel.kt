/*
 * Backs the main activity. It starts the trial list load from the launching intent and turns a
 * scanned plot id into a visit-selection route. It also exposes the repository's navigation,
 * keyboard and QR-reader events as LiveData. Dialogs go through one BehaviorSubject of dialog
 * data. The notification-permission dialog's positive button feeds a separate publish-only event
 * stream.
 */
package com.belvania.fieldtrials.mvvm.viewmodel.main

import android.content.Intent
import androidx.lifecycle.ViewModel
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.base.Router
import com.belvania.fieldtrials.mvvm.base.toLiveData
import com.belvania.fieldtrials.mvvm.repository.MainRepository
import com.belvania.fieldtrials.mvvm.ui.views.alertdialog.AlertDialogResData
import com.belvania.fieldtrials.mvvm.usecase.triallist.LoadListUseCase
import com.belvania.fieldtrials.utils.Dao
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.sql.SQLException

class MainActivityViewModel (
    mainRepository: MainRepository,
    private val loadListUseCase: LoadListUseCase,
    private val router: Router,
) : ViewModel() {

    /**
     * BehaviorSubject replays its latest value, so an observer that attaches late still receives
     * the current dialog. It starts with the default data rather than empty.
     */
    private val alertDialogDataSubject = BehaviorSubject.createDefault(AlertDialogResData.defaultValue())
    /**
     * PublishSubject keeps nothing, so a permission request emitted while no observer is attached
     * is not replayed.
     */
    private val askNotificationPermissionSubject = PublishSubject.create<Boolean>()

    val nextNavigationDestination = mainRepository.nextNavigationDestination.toLiveData()
    val popNavigationStackEvent = mainRepository.popNavigationStackEvent.toLiveData()
    val closeSoftKeyboardEvent = mainRepository.closeSoftKeyboardEvent.toLiveData()

    val startQrReader = mainRepository.startQrReaderEvent.toLiveData()

    val alertDialogData = alertDialogDataSubject.toLiveData()
    val askNotificationPermission= askNotificationPermissionSubject.toLiveData()

    fun handleStart(intent: Intent) {
        // A missing extra reads as false, so the list loads without all trials enabled unless the
        // launcher sets it.
        val allTrialsEnabled = intent.getBooleanExtra("all_trails_enabled", false)
        loadListUseCase.execute(allTrialsEnabled)
    }

    /**
     * Handles a plot id read from a QR code. A plot absent from the local store and a database
     * error both end in the same unrecognized-QR dialog; otherwise the router gets the plot,
     * trial, dataset and site ids.
     */
    fun startVisitSelection(plotId: String) {
        try {
            val plot = Dao.plot.queryForId(plotId)
            if (plot == null) {
                showPlotQrReadErrorDialog()
            } else {
                val trialId = plot.trial.id
                val datasetId = plot.dataset.id
                // The site id comes from a separate DAO lookup keyed by the plot id, not from the
                // loaded plot object.
                val siteId = Dao.plot.getSiteId(plotId)
                router.startVisitSelection(plotId = plotId, trialId = trialId, datasetId = datasetId, siteId = siteId)
            }
        } catch (e: SQLException) {
            showPlotQrReadErrorDialog()
        }
    }

    private fun showPlotQrReadErrorDialog() {
        // There is a single OK button and no listeners, so dismissing only closes the dialog.
        alertDialogDataSubject.onNext(AlertDialogResData(
            title = R.string.qr_reader_unrecognized_qr,
            messageHtml = R.string.qr_reader_no_synced_plot_matches_qr,
            cancelable = true,
            negativeButtonText = null,
            positiveButtonText = R.string.ok,
            negativeButtonListener = null,
            positiveButtonListener = null,
        ))
    }

    fun showNotificationPermissionDialog() {
        // Only the positive button emits the request to ask for the permission; the no-thanks
        // button has no listener and just dismisses.
        alertDialogDataSubject.onNext(AlertDialogResData(
            title = R.string.notification_permission_title,
            messageHtml = R.string.notification_permission_message,
            cancelable = true,
            positiveButtonText = R.string.ok,
            negativeButtonText = R.string.no_thanks,
            negativeButtonListener = null,
            positiveButtonListener = { _, _ -> askNotificationPermissionSubject.onNext(true) },
        ))
    }
}

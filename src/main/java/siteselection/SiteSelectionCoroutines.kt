/*
 * Bridges callback-style callers to suspending work: each function launches one coroutine in the
 * given scope, awaits a single call on its collaborator and passes the outcome to a callback. Most
 * variants catch exceptions and send them to onError or callback(false); checkDate discards them
 * and checkViewModel has no catch. JvmName exposes these top-level functions to Java as static
 * methods of SiteSelectionCoroutines. Nothing is shared between calls, and results arrive from
 * inside the launched coroutine rather than as return values.
 */
@file:JvmName("SiteSelectionCoroutines")

package siteselection

import app.changereason.ChangeReasonProvider
import app.chart.TrialAndDatasetDetails
import app.data2.ChartDataSource
import app.events.callbacks.EventListener
import app.inappmessaging.storage.SelectableBrameTorWithOptionsModel
import app.models.DimensionModel
import com.belvania.fieldtrials.mvvm.mapper.datatoapi.toKotlinxInstant
import app.trial.FormViewModel
import app.trial.MeasurementFilterModel
import app.trial.TrialDataController
import app.visits.SiteSelectionLoader
import app.visits.VisitListModel
import dimension.DimensionCreator
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent

fun checkDate(
    scope: CoroutineScope,
    checker: EventListener,
    date: Date,
    callback: (Boolean) -> Unit
) {
     scope.launch {
         try {
             // The Date is converted to a kotlinx Instant, and the listener decides whether and
             // when to invoke the lambda, whose Boolean is forwarded unchanged. If onEventWithData
             // throws, callback is never called.
             checker.onEventWithData(date.toKotlinxInstant()){
                 callback(it)
             }

         } catch (e: Exception) {
             // Failures are ignored.
         }
    }
}

fun handleDimension(
    scope: CoroutineScope,
    handler : DimensionCreator,
    datasetId: Int,
    dimension: DimensionModel,
    callback: (Boolean) -> Unit
) {
     scope.launch {
        try {
            // callback(true) runs only after createDimension returns; any exception, including one
            // thrown by callback(true) itself, leads to callback(false).
            handler.createDimension(dimension,datasetId)
            callback(true)
        } catch (e: Exception) {
            callback(false)
        }
    }
}



internal fun loadTrialData(
    scope: CoroutineScope,
    trialId: Int,
    siteId: String?,
    visitId: String?,
    callback: (TrialDataController) -> Unit,
    onError: (Exception) -> Unit
) {
     scope.launch {
        try {

            // Both lookups are lazy, so Koin resolution happens on the .value reads inside the
            // try, and a missing definition reaches onError.
            val changeReasonProvider = KoinJavaComponent.inject<ChangeReasonProvider>(ChangeReasonProvider::class.java)

            val viewModel: Lazy<TrialDataController> = KoinJavaComponent.inject(
                TrialDataController::class.java, null
            ){ parametersOf(changeReasonProvider.value,trialId,siteId,visitId)}

            callback(viewModel.value)
        } catch (e: Exception) {
            onError(e)
        }
    }
}

fun fetchTrialData(
    scope: CoroutineScope,
    provider: ChartDataSource,
    trialData: TrialAndDatasetDetails,
    measurementsWithOptions: List<SelectableBrameTorWithOptionsModel>,
    filter: String?,
    type: String?,
    lastSelectedSubjectId: Int?,
    callback: (MeasurementFilterModel) -> Unit,
    onError: (Exception) -> Unit
) {
     scope.launch {
        try {
            // All filter arguments are passed through untouched, so a null filter, type or subject
            // id is left for loadChartData to interpret.
            val result = provider.loadChartData(trialData, measurementsWithOptions,filter,type,lastSelectedSubjectId)
            callback(result)
        } catch (e: Exception) {
            onError(e)
        }
    }
}

fun loadFromViewModel(
    scope: CoroutineScope,
    viewModel : FormViewModel,
    callback: (Unit) -> Unit,
    onError: (Exception) -> Unit
) {
     scope.launch {
        try {
            viewModel.loadForm()
            callback(Unit)
        } catch (e: Exception) {
            onError(e)
        }
    }
}

fun fetchExpandedSites(
    scope: CoroutineScope,
    loader: SiteSelectionLoader,
    trialId: Int?,
    datasetId : Int?,
    siteId : String?,
    expandedSiteIds: Set<String>,
    searchTerm: String,
    isFilterActive: Boolean,
    callback: (VisitListModel) -> Unit,
    onError: (Exception) -> Unit
) {
    scope.launch {
        try {
            // expandedSiteIds and searchTerm go to the loader exactly as given; this function
            // keeps no state, so the caller tracks which sites are expanded between calls.
            val result = loader.loadSiteSelection(trialId, datasetId, siteId, expandedSiteIds, searchTerm, isFilterActive)
            callback(result)
        } catch (e: Exception) {
            onError(e)
        }
    }
}

fun checkViewModel(
    scope: CoroutineScope,
    viewModel : FormViewModel,
    callback: (Boolean) -> Unit
) {
     scope.launch {
        // The result of submitForm goes straight to callback; with no try block, an exception here
        // is left to the scope's own exception handling.
        callback(viewModel.submitForm())
    }
}

fun refreshViewModel(
    scope: CoroutineScope,
    viewModel : MeasurementFilterModel,
    callback: (Unit) -> Unit,
    onError: (Exception) -> Unit
) {
     scope.launch {
        try {
            // callback(Unit) signals completion only after applyFilters returns without throwing.
            viewModel.applyFilters()
            callback(Unit)
        } catch (e: Exception) {
            onError(e)
        }
    }
}

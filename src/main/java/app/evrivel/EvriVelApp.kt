/*
 * Composable root that hosts a Compose navigation graph and wires its screens to an external
 * Router. Feedback and About are reached through the NavController, while sync, settings,
 * overview, trial details, site creation and external links are handed to the Router. One
 * SyncFiltersViewModel is told onCreate at ON_CREATE, and any navigation target in its state is
 * forwarded to the Router. QR scanning starts QRReaderActivity and passes the returned text to the
 * Router.
 */
package app.evrivel

import about.AboutScreen
import about.navigateToAbout
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import base.Router
import com.belvania.fieldtrials.mvvm.ui.qrreader.QRReaderActivity
import createvisit.CreateVisitScreen
import feedback.SendFeedbackScreen
import feedback.navigateToSendFeedback
import org.koin.androidx.compose.koinViewModel
import ui.filters.SyncFiltersViewModel
import ui.navigation.main.MainListScreen
import ui.navigation.main.MainListScreenRoute

@Composable
fun EvriVelApp(
    router: Router
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val syncFiltersViewModel: SyncFiltersViewModel = koinViewModel()


    // Registered during composition so the QR lambda below can launch it; any other result code,
    // or a missing extra, is ignored.
    val launcher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        // Result code 2 carries the scanned QR content
        if (result.resultCode == 2) {
            result.data?.getStringExtra("extra_key_qr")?.let(router::onQrScanned)
        }
    }

    val uiState by syncFiltersViewModel.uiState().collectAsStateWithLifecycle()

    LifecycleEventEffect(Lifecycle.Event.ON_CREATE) {
        syncFiltersViewModel.onCreate()
    }

    // Keyed on the target, so the effect reruns only when it changes: a null target does nothing,
    // and the same target twice in a row is not navigated again.
    LaunchedEffect(uiState.navigationTarget()) {
        uiState.navigationTarget()?.let(router::navigate)
    }

    NavHost(
        navController = navController,
        startDestination = MainListScreenRoute
    ) {
        // Receives the same view model instance that drives the Router navigation above, so both
        // read one filter state.
        MainListScreen(
            navController,
            syncFiltersViewModel,
            navigateToSync = router::startSync,
            navigateToSendFeedback = navController::navigateToSendFeedback,
            navigateToReadQr = { launcher.launch(Intent(context, QRReaderActivity::class.java)) },
            navigateToSettings = router::startSettingsActivity,
            navigateToOverview = router::startOverviewRouter,
            navigateToTrialDetails = router::startTrialDetails,
            navigateToExternalDetails = router::startExternalNavigation,
            navigateToAbout = navController::navigateToAbout
        )

        SendFeedbackScreen(navController)

        CreateVisitScreen(
            navController,
            navigateToVisitOverview = router::startOverviewRouter,
            navigateToCreateSite = router::startCreateSiteRouter
        )

        AboutScreen(navController)
    }
}

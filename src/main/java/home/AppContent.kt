package home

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
import app.about2.addAboutGraph
import app.about2.navigateToAbout
import app.sendfeedback.nav.addSendFeedbackScreen
import app.sendfeedback.nav.navigateToSendFeedbackScreen
import app.ui2.AppNavigator
import com.belvania.fieldtrials.mvvm.ui.qrreader.QRReaderActivity
import createvisit.navigation.createVisitScreen
import org.koin.androidx.compose.koinViewModel
import ui.filters.SyncFiltersViewModel
import ui.navigation.main.MainListScreenRoute
import ui.navigation.main.addMainListScreen

/**
 * The main screen's content: the navigation graph of the main list, send feedback, create visit and
 * about. Screens outside the graph open through [navigator].
 */
@Composable
fun AppContent(
    navigator: AppNavigator
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    // This single instance is also handed to the main list, so both read the same filter state.
    val syncFiltersViewModel: SyncFiltersViewModel = koinViewModel()

    // Registered on every composition, before any launch, so the scanner's result always returns
    // to this callback.
    val launcher = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        // Result code 2 carries the scanned QR content, a plot id
        if (result.resultCode == 2) {
            // A missing intent or missing extra is dropped without calling the navigator.
            result.data?.getStringExtra("extra_key_qr")?.let(navigator::openPlot)
        }
    }

    val uiState by syncFiltersViewModel.getUiState().collectAsStateWithLifecycle()

    LifecycleEventEffect(Lifecycle.Event.ON_CREATE) {
        syncFiltersViewModel.checkForAppUpdate()
    }

    // Keyed on the update state, so the dialog shows again only when that state changes; a null
    // state shows nothing.
    LaunchedEffect(uiState.appUpdateDialogData) {
        uiState.appUpdateDialogData?.let(navigator::showUpdateDialog)
    }

    NavHost(
        navController = navController,
        startDestination = MainListScreenRoute
    ) {
        addMainListScreen(
            navController,
            syncFiltersViewModel,
            onNavigateToSync = navigator::navigateToSyncByFlag,
            onNavigateToSendFeedback = navController::navigateToSendFeedbackScreen,
            onNavigateToQrReader = { launcher.launch(Intent(context, QRReaderActivity::class.java)) },
            onNavigateToSettings = navigator::navigateToSettings,
            onNavigateToOverview = navigator::navigateToOverview,
            onNavigateToTrial = navigator::navigateToTrialDetail,
            onNavigateToSite = navigator::openMapNavigation,
            onNavigateToAbout = navController::navigateToAbout
        )

        addSendFeedbackScreen(navController)

        createVisitScreen(
            navController,
            onNavigateToOverview = navigator::navigateToOverview,
            onNavigateToCreateSite = navigator::navigateToCreateSite
        )

        addAboutGraph(navController)
    }
}

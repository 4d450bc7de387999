/*
 * Registers the about destination in a navigation graph and draws it from view-model state.
 * addAboutGraph adds a type-safe composable destination for AboutRoute that slides up on enter,
 * slides down on exit and appears without animation when revealed by a pop. Its content gets
 * AppInfoViewModel from Koin, collects its UI state with lifecycle awareness and passes every
 * field to AboutScreen. Back pops the back stack, and each resume of the view asks the view model
 * to refresh. Other screens open it through navigateToAbout.
 */
package app.about2

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.about.AboutScreen
import app.status.AppInfoViewModel
import org.koin.androidx.compose.koinViewModel

fun NavGraphBuilder.addAboutGraph(navController: NavController) {
    composable<AboutRoute>(
        enterTransition = { enterTransition() },
        exitTransition = { exitTransition() },
        popEnterTransition = { popEnterTransition() }
    ) {
        aboutScreen(navController)
    }
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.enterTransition(): EnterTransition {
    return slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up)
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.exitTransition(): ExitTransition {
    return slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down)
}

/**
 * Returning None means that when a screen above this one is popped, this screen reappears at once
 * instead of sliding.
 */
private fun popEnterTransition(): EnterTransition {
    return EnterTransition.None
}

@Composable
private fun aboutScreen(navController: NavController) {
    // Inside a composable destination, koinViewModel scopes the instance to this back-stack entry,
    // so it survives recomposition and is cleared when the entry is popped.
    val viewModel: AppInfoViewModel = koinViewModel()
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes
    // AboutScreen.
    val uiState by viewModel.getUiState().collectAsStateWithLifecycle()

    AboutScreen(
        isLoading = uiState.isLoading,
        userEmail = uiState.userEmail,
        tenantName = uiState.tenantName,
        tenantSlug = uiState.tenantSlug,
        appVersion = uiState.appVersion,
        buildNumber = uiState.buildNumber,
        lastUpdated = uiState.lastUpdated,
        lastAttemptedSync = uiState.lastAttemptedSync,
        lastSuccessfulSync = uiState.lastSuccessfulSync,
        lastAttemptedDataUpload = uiState.lastAttemptedDataUpload,
        lastSuccessfulDataUpload = uiState.lastSuccessfulDataUpload,
        memoryStatus = uiState.memoryStatus,
        storageStatus = uiState.storageStatus,
        onBack = { navigateBack(navController) },
        onViewResumed = { refreshAbout(viewModel) }
    )
}

private fun navigateBack(navController: NavController) {
    navController.popBackStack()
}

private fun refreshAbout(viewModel: AppInfoViewModel) {
    viewModel.refresh()
}

fun NavController.navigateToAbout() {
    // No launchSingleTop is set, so calling this while the about screen is already on top pushes a
    // second copy.
    navigate(AboutRoute)
}

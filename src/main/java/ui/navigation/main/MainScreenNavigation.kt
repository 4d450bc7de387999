/*
 * Adds the main list destination to a Compose navigation graph and adapts a SyncFiltersViewModel
 * to MainPagerScreen's flat parameter list. The destination's content collects the view model's UI
 * state with lifecycle awareness, splits it into separate values, and turns view model actions
 * into remembered lambdas, while the caller's navigation callbacks pass through untouched. All
 * four transition hooks resolve to no animation, so moving to or from this screen is instant.
 */
package ui.navigation.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import app.mainfilter.mainFilterScreen
import app.ui2.AppNavigator
import com.google.android.gms.maps.model.LatLng

import ui.filters.SyncFiltersViewModel
import ui.filters.UIState

import ui.main.pager.MainPagerScreen

/**
 * Registers the main list destination, then the filter destinations; callbacks pass unchanged to
 * MainPagerScreen.
 */
fun NavGraphBuilder.addMainListScreen(
    navController: NavHostController,
    mainViewModel: SyncFiltersViewModel,
    onNavigateToSync: () -> Unit,
    onNavigateToSendFeedback: () -> Unit,
    onNavigateToQrReader: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToOverview: (AppNavigator.NavigateToOverviewArgs) -> Unit,
    onNavigateToTrial: (Int) -> Unit,
    onNavigateToSite: (LatLng) -> Unit,
    onNavigateToAbout: () -> Unit
) {
    // The pop-exit hook reuses exitTransition, so both exit directions share one helper.
    composable<MainListScreenRoute>(
        enterTransition = { enterTransition(this) },
        exitTransition = { exitTransition(this) },
        popEnterTransition = { popEnterTransition(this) },
        popExitTransition = { exitTransition(this) }
    ) { backStackEntry ->
        mainListScreenContent(
            mainViewModel,
            navController,
            onNavigateToSync,
            onNavigateToSendFeedback,
            onNavigateToQrReader,
            onNavigateToSettings,
            onNavigateToOverview,
            onNavigateToTrial,
            onNavigateToSite,
            onNavigateToAbout,
            this,
            backStackEntry
        )
    }
    // Registered in the same builder after the list destination, so the filter screens share this
    // graph and navController.
    mainFilterScreen(navController)
}

/**
 * Each of the three helpers ignores its scope parameter and returns None; editing exitTransition
 * changes both the exit and pop-exit hooks.
 */
private fun enterTransition(slideDirection: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition? {
    return EnterTransition.None
}

private fun exitTransition(scaleDirection: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition? {
    return ExitTransition.None
}

private fun popEnterTransition(slideDirection: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition? {
    return EnterTransition.None
}

@Composable
private fun mainListScreenContent(
    mainViewModel: SyncFiltersViewModel,
    navController: NavHostController,
    onNavigateToSync: () -> Unit,
    onNavigateToSendFeedback: () -> Unit,
    onNavigateToQrReader: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToOverview: (AppNavigator.NavigateToOverviewArgs) -> Unit,
    onNavigateToTrial: (Int) -> Unit,
    onNavigateToSite: (LatLng) -> Unit,
    onNavigateToAbout: () -> Unit,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Collection runs only while the lifecycle is at least STARTED, and each emission updates this
    // State and recomposes the code that reads it.
    val uiState = mainViewModel.getUiState().collectAsStateWithLifecycle()
    // Every getViewState call reads the same State value in this composition pass, and those reads
    // subscribe this composable to UI state changes.
    val appBarSubtitle = getViewState(uiState).appBarSubtitle
    val searchQuery = getViewState(uiState).searchQuery
    val menuItems = getViewState(uiState).menuItems
    val list = getViewState(uiState).appliedFilters
    val isTrialSelectionActive = getViewState(uiState).isTrialSelectionActive
    val showSyncTrialSelectionChanges = getViewState(uiState).showSyncTrialSelectionChanges
    val showTrialVersionChanges = getViewState(uiState).showTrialVersionChanges
    val bottomLabel = getViewState(uiState).bottomLabel
    // Keyed on mainViewModel, so each lambda keeps its identity across recompositions and is
    // rebuilt only when a different view model instance arrives; MainPagerScreen does not get new
    // callback objects on every state change.
    val onTabSelected = remember(mainViewModel) { { page: Int -> onSelectTab(mainViewModel, page) } }
    val onSearchChanged = remember(mainViewModel) { { query: String -> onSearch(mainViewModel, query) } }
    // Refresh maps to startTrialSelection, clear filters to stopTrialSelection, sync to
    // refreshTrials and retry to dismissSyncBanner, as the helpers below show.
    val onRefreshClick = remember(mainViewModel) { { onRefresh(mainViewModel) } }
    val onClearFiltersClick = remember(mainViewModel) { { onClearFilters(mainViewModel) } }
    val onSyncClick = remember(mainViewModel) { { onSync(mainViewModel) } }
    val onRetryClick = remember(mainViewModel) { { onRetry(mainViewModel) } }
    // Arguments are positional, so their order must match MainPagerScreen's parameters;
    // neighbouring callbacks of the same type would swap without a compile error.
    MainPagerScreen(
        navController,
        appBarSubtitle,
        searchQuery,
        menuItems,
        list,
        isTrialSelectionActive,
        showSyncTrialSelectionChanges,
        showTrialVersionChanges,
        bottomLabel,
        onTabSelected,
        onSearchChanged,
        onRefreshClick,
        onClearFiltersClick,
        onSyncClick,
        onRetryClick,
        onNavigateToSync,
        onNavigateToSendFeedback,
        onNavigateToQrReader,
        onNavigateToSettings,
        onNavigateToOverview,
        onNavigateToTrial,
        onNavigateToSite,
        onNavigateToAbout
    )
}

private fun getViewState(state: State<UIState>): UIState {
    return state.value
}

/**
 * The selected page index goes straight through as the trial version, so page 0 sets trial version
 * 0.
 */
private fun onSelectTab(mainViewModel: SyncFiltersViewModel, page: Int) {
    mainViewModel.setTrialVersion(page)
}

private fun onSearch(mainViewModel: SyncFiltersViewModel, query: String) {
    mainViewModel.updateSearchQuery(query)
}

private fun onRefresh(mainViewModel: SyncFiltersViewModel) {
    mainViewModel.startTrialSelection()
}

private fun onClearFilters(mainViewModel: SyncFiltersViewModel) {
    mainViewModel.stopTrialSelection()
}

private fun onSync(mainViewModel: SyncFiltersViewModel) {
    mainViewModel.refreshTrials()
}

private fun onRetry(mainViewModel: SyncFiltersViewModel) {
    mainViewModel.dismissSyncBanner()
}

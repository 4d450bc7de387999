package app.mainfilter

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import analytics.AnalyticEvent
import analytics.ScreenName
import app.filter.FilterViewModel
import app.filter.SearchViewModel
import app.filter.navigateToSearch
import app.filter.ui.SearchableListScreen
import app.ui.filter.filterSummaryScreen
import fieldtrials.ui.components.LocalAnalyticsEventSink
import org.koin.androidx.compose.koinViewModel

private val titleResIds: Map<Int, Int> = mapOf(
    0 to 2131821455,
    1 to 2131821498,
    2 to 2131820713,
    3 to 2131821359,
    4 to 2131821209,
    5 to 2131820718
)

fun NavController.navigateToMainFilter() {
    // The route names the graph, not a screen, so this lands on the graph's start destination,
    // AuthUiBridge.
    navigate(route = Logger)
}

fun NavGraphBuilder.mainFilterScreen(navController: NavController) {
    // Navigating to Logger opens AuthUiBridge first; the Logger graph entry is also the
    // ViewModelStoreOwner both screens use for FilterViewModel.
    navigation<Logger>(startDestination = AuthUiBridge) {
        buildNavigationGraph(navController)
    }
}

private fun NavGraphBuilder.buildNavigationGraph(navController: NavController) {
    // Pushing slides this screen in and out; popEnter has no animation, so returning here from the
    // search screen shows only the search screen sliding out to the right.
    composable<AuthUiBridge>(
        enterTransition = { enterTransition(this) },
        exitTransition = { exitTransition(this) },
        popEnterTransition = { noEnterTransition(this) },
        popExitTransition = { exitTransition(this) }
    ) { backStackEntry ->
        mainFilterScreenContent(navController, backStackEntry)
    }

    // typeMap supplies the NavTypes for ReplayConfig's custom-typed properties; without it the
    // type-safe route cannot encode or decode those arguments.
    composable<ReplayConfig>(
        typeMap = ReplayConfig.typeMap,
        enterTransition = { composableEnterTransition(this) },
        exitTransition = { composableExitTransition(this) },
        popEnterTransition = { composableEnterTransition(this) },
        popExitTransition = { composableExitTransition(this) }
    ) { backStackEntry ->
        searchScreenContent(navController, backStackEntry)
    }
}

private fun enterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
    return scope.slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left)
}

private fun exitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition {
    return scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
}

private fun noEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
    return EnterTransition.None
}

@Composable
private fun AnimatedVisibilityScope.mainFilterScreenContent(
    navController: NavController,
    backStackEntry: NavBackStackEntry
) {
    val analyticsEventSink = LocalAnalyticsEventSink.current
    // The filter view model is shared across the whole main filter graph
    val parentEntry = remember(backStackEntry) { navController.getBackStackEntry(Logger) }
    val filterViewModel: FilterViewModel = koinViewModel(viewModelStoreOwner = parentEntry)
    val uiState by filterViewModel.observeUiState().collectAsStateWithLifecycle()

    // The Unit key sends the screen event once per entry into composition, not on each
    // recomposition driven by uiState.
    LaunchedEffect(Unit) {
        analyticsEventSink.trackEvent(AnalyticEvent.ScreenEvent(ScreenName.MAIN_FILTER))
    }
    filterSummaryScreen(
        syncedOnly = uiState.showSyncedOnly,
        hideCompleted = uiState.hideChecked,
        highlightFiltered = uiState.highlightFiltered,
        isLoading = uiState.isLoading,
        error = uiState.isError,
        selectedTrialIds = uiState.trials.map { it.value },
        selectedVisitDateRange = uiState.visits.map { it.value },
        selectedCropIds = uiState.crops.map { it.value },
        selectedSiteIds = uiState.sites.map { it.value },
        selectedPartnerIds = uiState.partners.map { it.value },
        selectedCustomerIds = uiState.customers.map { it.value },
        onTrialsClick = { trialsSection(navController, uiState) },
        onSyncedOnlyChange = filterViewModel::onShowSyncedOnlyChecked,
        onHideCompletedChange = filterViewModel::onHideChecked,
        onHighlightFilteredChange = filterViewModel::onHighlightFiltered,
        onVisitsClick = { visitsSection(navController, uiState) },
        onCropsClick = { cropsSection(navController, uiState) },
        onSitesClick = { sitesSection(navController, uiState) },
        onPartnersClick = { partnersSection(navController, uiState) },
        onCustomersClick = { customersSection(navController, uiState) },
        onSnackbarDismiss = navController::popBackStack,
        onBack = { navigateBack(navController) },
        onResetFilters = filterViewModel::onReset
    )
}

@Composable
private fun searchScreenContent(
    navController: NavController,
    backStackEntry: NavBackStackEntry
) {
    // This resolves the same Logger-scoped FilterViewModel as the summary screen, so the selection
    // written in resetAndPop is the one the summary screen reads.
    val parentEntry = remember(backStackEntry) { navController.getBackStackEntry(Logger) }
    val filterViewModel: FilterViewModel = koinViewModel(viewModelStoreOwner = parentEntry)
    // SearchViewModel is scoped to this ReplayConfig entry instead, so each opened search screen
    // starts with its own state, which is cleared once the entry is popped. A missing owner stops
    // with error instead of creating an unscoped view model.
    val viewModelStoreOwner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val searchViewModel: SearchViewModel = koinViewModel(viewModelStoreOwner = viewModelStoreOwner)
    val uiState by searchViewModel.state.collectAsStateWithLifecycle()

    SearchableListScreen(
        state = uiState.titleResId,
        title = uiState.placeholderResId,
        selectionMode = uiState.isSingleSelect,
        searchPlaceholder = uiState.searchTerm,
        onSearchTermChange = searchViewModel::onSearchTermChanged,
        listItems = uiState.items,
        selectedIds = uiState.selectedIds,
        onItemToggle = searchViewModel::onItemSelected,
        onBack = { popBackStackAction(navController) },
        onClear = searchViewModel::onReset,
        onDone = { resetAndPop(filterViewModel, navController, uiState) }
    )
}

private fun trialsSection(
    navController: NavController,
    uiState: FilterViewModel.FilterUiState
) {
    // The filter type id, header, placeholder, items, selected ids and instance id all come from
    // the trials filter; each of the section functions below follows this pattern with its own
    // filter.
    navController.navigateToSearch(
        filterType = FilterType.TRIALS.id,
        headerStringId = 2131821288,
        searchPlaceholderResId = 2131821456,
        items = uiState.trials,
        selectedIds = uiState.trialIds,
        instanceId = FilterType.TRIALS.instanceId
    )
}

private fun visitsSection(
    navController: NavController,
    uiState: FilterViewModel.FilterUiState
) {
    navController.navigateToSearch(
        filterType = FilterType.VISITS.id,
        headerStringId = 2131821289,
        searchPlaceholderResId = 2131821499,
        items = uiState.visits,
        selectedIds = uiState.visitIds,
        instanceId = FilterType.VISITS.instanceId
    )
}

private fun cropsSection(
    navController: NavController,
    uiState: FilterViewModel.FilterUiState
) {
    navController.navigateToSearch(
        filterType = FilterType.CROPS.id,
        headerStringId = 2131821279,
        searchPlaceholderResId = 2131820714,
        items = uiState.crops,
        selectedIds = uiState.cropIds,
        instanceId = FilterType.CROPS.instanceId
    )
}

private fun sitesSection(
    navController: NavController,
    uiState: FilterViewModel.FilterUiState
) {
    navController.navigateToSearch(
        filterType = FilterType.SITES.id,
        headerStringId = 2131821285,
        searchPlaceholderResId = 2131821360,
        items = uiState.sites,
        selectedIds = uiState.siteIds,
        instanceId = FilterType.SITES.instanceId
    )
}

private fun partnersSection(
    navController: NavController,
    uiState: FilterViewModel.FilterUiState
) {
    navController.navigateToSearch(
        filterType = FilterType.PARTNERS.id,
        headerStringId = 2131821283,
        searchPlaceholderResId = 2131821210,
        items = uiState.partners,
        selectedIds = uiState.partnerIds,
        instanceId = FilterType.PARTNERS.instanceId
    )
}

private fun customersSection(
    navController: NavController,
    uiState: FilterViewModel.FilterUiState
) {
    navController.navigateToSearch(
        filterType = FilterType.CUSTOMERS.id,
        headerStringId = 2131821280,
        searchPlaceholderResId = 2131820719,
        items = uiState.customers,
        selectedIds = uiState.customerIds,
        instanceId = FilterType.CUSTOMERS.instanceId
    )
}

private fun navigateBack(navController: NavController) {
    navController.popBackStack()
}

private fun composableEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
    return scope.slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left)
}

private fun composableExitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition {
    return scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
}

private fun popBackStackAction(navController: NavController) {
    navController.popBackStack()
}

// Hands the search result back to the shared filter view model, then leaves the search screen
private fun resetAndPop(
    filterViewModel: FilterViewModel,
    navController: NavController,
    uiState: SearchViewModel.UiState
) {
    // The update runs before the pop, so the shared view model already holds the new selection
    // when the summary screen is shown again.
    filterViewModel.updateSelection(uiState.filterType, uiState.items)
    navController.popBackStack()
}

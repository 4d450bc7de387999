/*
 * Builds a nested navigation graph with a filter summary screen and a searchable list screen for
 * picking values of one filter kind. Both screens get FilterViewModel from the graph's own back
 * stack entry, so they share one instance for as long as the graph is on the stack. A click on a
 * summary section passes that kind's current selection, all its items and a FilterType id to
 * navigateToSearch. On save, the search screen writes its selection back to the shared view model
 * by its state's id, then pops. Going back or resetting on the search screen changes only its own
 * SearchViewModel.
 */
package app.mainfilter

import com.belvania.fieldtrials.R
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
import app.ui.filter.FilterSummaryScreen
import fieldtrials.ui.components.LocalAnalyticsEventSink
import org.koin.androidx.compose.koinViewModel

/**
 * Looked up with FilterType ids through getValue, which throws NoSuchElementException for any key
 * outside 0 to 5, so each id passed to the section functions needs an entry here.
 */
private val titleResIds: Map<Int, Int> = mapOf(
    0 to R.string.filter_title_trials,
    1 to R.string.filter_title_visits,
    2 to R.string.filter_title_crops,
    3 to R.string.filter_title_sites,
    4 to R.string.filter_title_partners,
    5 to R.string.filter_title_customers
)

fun NavController.navigateToMainFilter() {
    // The route names the graph, not a screen, so this lands on the graph's start destination,
    // FilterSummaryRoute.
    navigate(route = MainFilterGraphRoute)
}

fun NavGraphBuilder.mainFilterScreen(navController: NavController) {
    // Navigating to MainFilterGraphRoute opens FilterSummaryRoute first; the graph entry is also the
    // ViewModelStoreOwner both screens use for FilterViewModel.
    navigation<MainFilterGraphRoute>(startDestination = FilterSummaryRoute) {
        // Registers both destinations inside the nested graph, which is what lets their
        // getBackStackEntry(MainFilterGraphRoute) lookups find the graph entry.
        buildNavigationGraph(navController)
    }
}

private fun NavGraphBuilder.buildNavigationGraph(navController: NavController) {
    // A forward entry slides in, returning from the search screen shows the summary with no enter
    // animation, and both kinds of exit slide out to the right.
    composable<FilterSummaryRoute>(
        enterTransition = { enterTransition(this) },
        exitTransition = { exitTransition(this) },
        popEnterTransition = { noEnterTransition(this) },
        popExitTransition = { exitTransition(this) }
    ) { backStackEntry ->
        mainFilterScreenContent(navController, backStackEntry)
    }

    // typeMap supplies the NavTypes for SearchListRoute's custom-typed properties; without it the
    // type-safe route cannot encode or decode those arguments.
    composable<SearchListRoute>(
        typeMap = SearchListRoute.typeMap,
        enterTransition = { composableEnterTransition(this) },
        exitTransition = { composableExitTransition(this) },
        popEnterTransition = { composableEnterTransition(this) },
        popExitTransition = { composableExitTransition(this) }
    ) { backStackEntry ->
        searchScreenContent(navController, backStackEntry)
    }
}

/**
 * SlideDirection.Left moves the incoming content leftward, so it enters from the right edge;
 * composableEnterTransition builds the same transition.
 */
private fun enterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
    return scope.slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left)
}

private fun exitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition {
    return scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
}

/**
 * Ignores the scope; with no enter animation on pop, only the departing search screen's slide-out
 * is visible.
 */
private fun noEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
    return EnterTransition.None
}

@Composable
private fun AnimatedVisibilityScope.mainFilterScreenContent(
    navController: NavController,
    backStackEntry: NavBackStackEntry
) {
    // Read here in composition, because a CompositionLocal cannot be read inside the
    // LaunchedEffect's coroutine.
    val analyticsEventSink = LocalAnalyticsEventSink.current
    // The filter view model is shared across the whole main filter graph
    val parentEntry = remember(backStackEntry) { navController.getBackStackEntry(MainFilterGraphRoute) }
    // Passing the graph entry as owner, not backStackEntry, keeps this view model alive across
    // trips to the search screen.
    val filterViewModel: FilterViewModel = koinViewModel(viewModelStoreOwner = parentEntry)
    // Remembered per view model instance, so observeUiState is called once instead of on every
    // recomposition, which would hand collectAsStateWithLifecycle a new flow and restart
    // collection.
    val uiState by remember(filterViewModel) { filterViewModel.observeUiState() }.collectAsStateWithLifecycle()

    // Keyed on Unit, so the screen event is sent once each time this content enters composition,
    // not on recomposition.
    LaunchedEffect(Unit) {
        analyticsEventSink.trackEvent(AnalyticEvent.ScreenEvent(ScreenName.MAIN_FILTER))
    }
    // The click lambdas read the delegated uiState when invoked, so each section opens with the
    // state current at click time. Both onGoBack and onShowClicked pop the summary entry; filters
    // already live in the shared view model, so neither needs to save anything.
    FilterSummaryScreen(
        enabled = uiState.hasActiveFilters,
        showSyncedOnlyOption = uiState.showSyncedOnlyVisible,
        showSyncedOnly = uiState.showSyncedOnly,
        hideChecked = uiState.hideCompleted,
        highlightFiltered = uiState.highlightFiltered,
        selectedTrials = uiState.selectedTrials.map { it.value },
        selectedVisits = uiState.selectedVisits.map { it.value },
        selectedCrops = uiState.selectedCrops.map { it.value },
        selectedSites = uiState.selectedSites.map { it.value },
        selectedPartners = uiState.selectedPartners.map { it.value },
        selectedCustomers = uiState.selectedCustomers.map { it.value },
        onTrialsClicked = { trialsSection(navController, uiState) },
        onShowSyncedOnlyChecked = filterViewModel::setSyncedOnly,
        onHideChecked = filterViewModel::setHideCompleted,
        onHighlightFiltered = filterViewModel::setHighlightFiltered,
        onVisitsClicked = { visitsSection(navController, uiState) },
        onCropsClicked = { cropsSection(navController, uiState) },
        onSitesClicked = { sitesSection(navController, uiState) },
        onPartnersClicked = { partnersSection(navController, uiState) },
        onCustomersClicked = { customersSection(navController, uiState) },
        onGoBack = { navigateBack(navController) },
        onShowClicked = { navController.popBackStack() },
        onReset = filterViewModel::resetFilters
    )
}

@Composable
private fun searchScreenContent(
    navController: NavController,
    backStackEntry: NavBackStackEntry
) {
    // This resolves the same graph-scoped FilterViewModel as the summary screen, so the selection
    // written in resetAndPop is the one the summary screen reads.
    val parentEntry = remember(backStackEntry) { navController.getBackStackEntry(MainFilterGraphRoute) }
    // Resolves to the same instance as in mainFilterScreenContent for as long as the graph entry
    // is on the back stack.
    val filterViewModel: FilterViewModel = koinViewModel(viewModelStoreOwner = parentEntry)
    // SearchViewModel is scoped to this SearchListRoute entry instead, so each opened search screen
    // starts with its own state, which is cleared once the entry is popped. A missing owner stops
    // with error instead of creating an unscoped view model.
    val viewModelStoreOwner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val searchViewModel: SearchViewModel = koinViewModel(viewModelStoreOwner = viewModelStoreOwner)
    // Collection pauses while the lifecycle is below STARTED, so state is not gathered while the
    // screen is in the background.
    val uiState by searchViewModel.state.collectAsStateWithLifecycle()

    // onReset clears only the SearchViewModel selection. Nothing reaches FilterViewModel until
    // onSave, so leaving with onGoBack drops any changes made here.
    SearchableListScreen(
        titleRes = uiState.titleRes,
        sectionHeaderRes = uiState.itemsListLabelRes,
        filtersEnabled = uiState.hasActiveFilter,
        searchTerm = uiState.searchTerm,
        onSearchTermChanged = searchViewModel::updateSearchTerm,
        selectedItems = uiState.selectedItems,
        searchableItems = uiState.filteredItems,
        onItemSelected = searchViewModel::toggleItem,
        onGoBack = { popBackStackAction(navController) },
        onReset = searchViewModel::clearSelection,
        onSave = { resetAndPop(filterViewModel, navController, uiState) }
    )
}

/**
 * Sends the trial selection and all trials to the search screen. FilterType.TRIALS.id is used both
 * to look up the title and as uniqueId for the destination.
 */
private fun trialsSection(
    navController: NavController,
    uiState: FilterViewModel.UiState
) {
    navController.navigateToSearch(
        title = titleResIds.getValue(FilterType.TRIALS.id),
        searchPlaceholder = R.string.filter_search_trials,
        itemsListLabel = R.string.filter_header_trials,
        selectedItems = uiState.selectedTrials,
        searchableItems = uiState.trials,
        uniqueId = FilterType.TRIALS.id
    )
}

/**
 * Same steps as trialsSection, using the visit lists, strings and FilterType.VISITS.id.
 */
private fun visitsSection(
    navController: NavController,
    uiState: FilterViewModel.UiState
) {
    navController.navigateToSearch(
        title = titleResIds.getValue(FilterType.VISITS.id),
        searchPlaceholder = R.string.filter_search_visits,
        itemsListLabel = R.string.filter_header_visits,
        selectedItems = uiState.selectedVisits,
        searchableItems = uiState.visits,
        uniqueId = FilterType.VISITS.id
    )
}

/**
 * Same steps as trialsSection, using the crop lists, strings and FilterType.CROPS.id.
 */
private fun cropsSection(
    navController: NavController,
    uiState: FilterViewModel.UiState
) {
    navController.navigateToSearch(
        title = titleResIds.getValue(FilterType.CROPS.id),
        searchPlaceholder = R.string.filter_search_crops,
        itemsListLabel = R.string.filter_header_crops,
        selectedItems = uiState.selectedCrops,
        searchableItems = uiState.crops,
        uniqueId = FilterType.CROPS.id
    )
}

/**
 * Same steps as trialsSection, using the site lists, strings and FilterType.SITES.id.
 */
private fun sitesSection(
    navController: NavController,
    uiState: FilterViewModel.UiState
) {
    navController.navigateToSearch(
        title = titleResIds.getValue(FilterType.SITES.id),
        searchPlaceholder = R.string.filter_search_sites,
        itemsListLabel = R.string.filter_header_sites,
        selectedItems = uiState.selectedSites,
        searchableItems = uiState.sites,
        uniqueId = FilterType.SITES.id
    )
}

/**
 * Same steps as trialsSection, using the partner lists, strings and FilterType.PARTNERS.id.
 */
private fun partnersSection(
    navController: NavController,
    uiState: FilterViewModel.UiState
) {
    navController.navigateToSearch(
        title = titleResIds.getValue(FilterType.PARTNERS.id),
        searchPlaceholder = R.string.filter_search_partners,
        itemsListLabel = R.string.filter_header_partners,
        selectedItems = uiState.selectedPartners,
        searchableItems = uiState.partners,
        uniqueId = FilterType.PARTNERS.id
    )
}

/**
 * Same steps as trialsSection, using the customer lists, strings and FilterType.CUSTOMERS.id.
 */
private fun customersSection(
    navController: NavController,
    uiState: FilterViewModel.UiState
) {
    navController.navigateToSearch(
        title = titleResIds.getValue(FilterType.CUSTOMERS.id),
        searchPlaceholder = R.string.filter_search_customers,
        itemsListLabel = R.string.filter_header_customers,
        selectedItems = uiState.selectedCustomers,
        searchableItems = uiState.customers,
        uniqueId = FilterType.CUSTOMERS.id
    )
}

/**
 * Pops the top entry, which is the summary screen; the Boolean that popBackStack returns is not
 * used.
 */
private fun navigateBack(navController: NavController) {
    navController.popBackStack()
}

/**
 * Used by every SearchListRoute transition that enters, whether forward or on pop.
 */
private fun composableEnterTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition {
    return scope.slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left)
}

/**
 * Used by every SearchListRoute transition that exits, whether forward or on pop.
 */
private fun composableExitTransition(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition {
    return scope.slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right)
}

/**
 * Leaves the search screen without calling updateSelection, so its selection is discarded together
 * with its SearchViewModel.
 */
private fun popBackStackAction(navController: NavController) {
    navController.popBackStack()
}

// Hands the search result back to the shared filter view model, then leaves the search screen
private fun resetAndPop(
    filterViewModel: FilterViewModel,
    navController: NavController,
    uiState: SearchViewModel.UiState
) {
    // Runs before the pop, while the SearchListRoute entry and its SearchViewModel still exist.
    // uiState is the snapshot read when onSave was invoked, so the selection written is the one
    // shown at save time.
    filterViewModel.updateSelection(uiState.id, uiState.selectedItems)
    navController.popBackStack()
}

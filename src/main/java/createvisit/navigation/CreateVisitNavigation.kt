/*
 * Defines a nested navigation graph for creating a visit, with a summary screen and a site search
 * list screen. Both screens resolve CreateVisitViewModel against the graph's own back stack entry,
 * so they share one instance. That shared instance lets a site picked in the search list reach the
 * summary. Callers start the flow with navigateToCreateVisit, which packs the scheduled visit
 * details into the summary route's arguments. Moving on to the overview or to site creation is
 * handed back to the callbacks the host passes in.
 */
package createvisit.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import com.belvania.fieldtrials.R
import app.createvisit.CreateVisitArgs
import app.chart.DataState
import app.createvisit.CreateVisitViewModel
import createvisit.CreateVisitScreen
import app.trial4.CountState
import app.filter.SearchViewModel
import app.filter.SearchListArgs
import app.mainfilter.SearchListRoute
import app.filter.ui.SearchableListScreen
import app.ui2.AppNavigator
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDate
import org.koin.androidx.compose.koinViewModel

/**
 * Opens the create-visit summary screen with the given scheduled visit details.
 */
fun NavController.navigateToCreateVisit(
    scheduledVisitId: Int,
    scheduledVisitName: String,
    scheduledDate: LocalDate?,
    trialId: Int,
    trialName: String,
    measurementCountString: StateFlow<DataState<String?>>,
    countState: CountState,
    isDateRequired: Boolean
) {
    // The measurement count flow is read once through its current value's dataOrNull, so later
    // emissions are not carried into the route arguments.
    navigate(
        CreateVisitSummaryRoute(
            CreateVisitArgs(
                scheduledVisitId = scheduledVisitId,
                scheduledDate = scheduledDate,
                scheduledVisitName = scheduledVisitName,
                trialId = trialId,
                trialName = trialName,
                measurementCountString = measurementCountString.value.dataOrNull,
                countState = countState,
                isDateRequired = isDateRequired
            )
        )
    )
}

fun NavGraphBuilder.createVisitScreen(
    navController: NavController,
    onNavigateToOverview: (AppNavigator.NavigateToOverviewArgs) -> Unit,
    onNavigateToCreateSite: (AppNavigator.NavigateToCreateSiteArgs) -> Unit,
) {
    // The start destination's EMPTY arguments are only a placeholder for the graph definition,
    // because navigateToCreateVisit always supplies real arguments.
    navigation<CreateVisitMainRoute>(
        startDestination = CreateVisitSummaryRoute(CreateVisitArgs.EMPTY)
    ) {
        // typeConverters lets the route's CreateVisitArgs be stored in and restored from
        // navigation arguments. The summary slides up on entry and down on exit, and it appears
        // without animation when a screen above it is popped.
        composable<CreateVisitSummaryRoute>(
            typeMap = CreateVisitSummaryRoute.typeConverters,
            enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up) },
            exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down) },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down) }
        ) { backStackEntry ->
            createVisitScreenContent(
                navController = navController,
                onNavigateToOverview = onNavigateToOverview,
                onNavigateToCreateSite = onNavigateToCreateSite,
                backStackEntry = backStackEntry
            )
        }

        // Both destinations live inside this graph so that getBackStackEntry(CreateVisitMainRoute)
        // finds the shared graph entry from either screen.
        composable<SearchListRoute>(
            typeMap = SearchListRoute.typeMap,
            enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up) },
            exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down) },
            popEnterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up) },
            popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down) }
        ) { backStackEntry ->
            showSiteSearchScreen(navController, backStackEntry)
        }
    }
}

@Composable
private fun createVisitScreenContent(
    navController: NavController,
    onNavigateToOverview: (AppNavigator.NavigateToOverviewArgs) -> Unit,
    onNavigateToCreateSite: (AppNavigator.NavigateToCreateSiteArgs) -> Unit,
    backStackEntry: NavBackStackEntry
) {
    // Keyed on backStackEntry so the lookup repeats only for a new entry. getBackStackEntry throws
    // if the graph route is not on the back stack, so this screen must stay inside the
    // CreateVisitMainRoute graph.
    val parentEntry = remember(backStackEntry) { navController.getBackStackEntry(CreateVisitMainRoute) }
    val viewModel: CreateVisitViewModel = koinViewModel(viewModelStoreOwner = parentEntry)
    val state by viewModel.uiStateFlow.collectAsStateWithLifecycle()

    // The event is cleared before navigating, so the same target does not fire again if this
    // screen re-enters composition while the state still holds it.
    LaunchedEffect(state.navigateToOverview) {
        state.navigateToOverview?.let { target ->
            viewModel.clearOverviewNavigation()
            // Pops the summary before handing off, so the overview does not open on top of it.
            navController.popBackStack()
            onNavigateToOverview(target)
        }
    }

    // Unlike the overview path, this one does not pop, so the summary stays on the back stack
    // beneath site creation. Returning to it triggers loadAvailableSites, which is passed as
    // onViewResumed.
    LaunchedEffect(state.navigateToCreateSite) {
        state.navigateToCreateSite?.let { target ->
            viewModel.clearNavigation()
            onNavigateToCreateSite(target)
        }
    }

    CreateVisitScreen(
        title = state.scheduledVisitName?.let {
            // If no scheduled visit name is set, the title falls back to an empty string.
            stringResource(R.string.create_visit_title, it)
        } ?: "",
        visitDate = state.scheduledDate,
        visitName = state.scheduledVisitName ?: "",
        trialName = state.trialName ?: "",
        availableSites = state.availableSites,
        countState = state.countState,
        measurementCount = state.measurementCountString,
        selectedDate = state.selectedDate,
        selectedSite = state.selectedSiteId,
        isSaveEnabled = state.saveEnabled,
        onSiteSelected = viewModel::onSiteSelected,
        onDateSelected = viewModel::onDateSelected,
        openSiteSearch = {
            // Preselect the currently chosen site in the search list, if any
            val selectedSite = state.availableSites.firstOrNull { it.id == state.selectedSiteId }
            val selectedSites = selectedSite?.let { listOf(it) } ?: emptyList()
            navController.navigate(
                SearchListRoute(
                    SearchListArgs(
                        title = R.string.filter_title_sites,
                        searchPlaceholder = R.string.filter_search_sites,
                        itemsListLabel = R.string.filter_header_sites,
                        selectedItems = selectedSites,
                        searchableItems = state.availableSites,
                        allowMultiSelect = false
                    )
                )
            )
        },
        onGoBack = { navController.popBackStack() },
        onSave = { viewModel.createVisit() },
        isLoading = state.isLoading,
        errorMessage = state.errorMessage,
        onDismissErrorMessage = viewModel::clearErrorMessage,
        onCreateSiteClicked = viewModel::onAddSiteClicked,
        showSiteSearch = state.isSiteCreationAllowed,
        onViewResumed = viewModel::loadAvailableSites,
        isDateSectionVisible = state.showDateSelection
    )
}

/**
 * Runs the single-select site picker. The choice is written straight into the shared
 * CreateVisitViewModel before the picker returns to the summary.
 */
@Composable
private fun showSiteSearchScreen(
    navController: NavController,
    backStackEntry: NavBackStackEntry
) {
    // Resolves the same graph entry as the summary screen, so both screens get the same
    // CreateVisitViewModel instance.
    val createVisitEntry = remember(backStackEntry) {
        navController.getBackStackEntry(CreateVisitMainRoute)
    }
    val createVisitViewModel: CreateVisitViewModel =
        koinViewModel(viewModelStoreOwner = createVisitEntry)

    // No owner is given here, so this view model is scoped to the search list's own back stack
    // entry. Each time the list opens, it gets a fresh instance.
    val searchViewModel: SearchViewModel = koinViewModel()

    val state by searchViewModel.state.collectAsStateWithLifecycle()

    SearchableListScreen(
        titleRes = state.titleRes,
        sectionHeaderRes = state.itemsListLabelRes,
        filtersEnabled = state.hasActiveFilter,
        searchTerm = state.searchTerm,
        onSearchTermChanged = searchViewModel::updateSearchTerm,
        selectedItems = state.selectedItems,
        searchableItems = state.filteredItems,
        onItemSelected = searchViewModel::toggleItem,
        onGoBack = { navController.popBackStack() },
        onReset = searchViewModel::clearSelection,
        onSave = {
            createVisitViewModel.onSiteSelected(state.selectedItems.firstOrNull()?.id)
            navController.popBackStack()
        }
    )
}

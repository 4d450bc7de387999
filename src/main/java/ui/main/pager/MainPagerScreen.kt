/*
 * Draws the main screen as a stateless composable: a scaffold with a search and filter app bar, a
 * bottom status panel, optional banners, and a two-tab pager holding the trial list and the visit
 * list. Every value it shows comes in as a parameter, and every user action goes out through a
 * callback or the NavController, so the screen holds no state of its own. Menu clicks arrive as
 * string resource ids and are mapped to callbacks. Visit list rows are routed by isRepeated,
 * either to the create-visit flow or to the overview.
 */
package ui.main.pager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import app.mainfilter.navigateToMainFilter
import app.pager.views.MainPagerAppBar
import app.plot.filter.TrialFilterModel
import app.visitlist.VisitListItem
import createvisit.navigation.navigateToCreateVisit
import fieldtrials.ui.components.BottomStatusPanel
import fieldtrials.ui.components.TrialSelectionChangeBanner
import fieldtrials.ui.components.TrialVersionChangeBanner
import fieldtrials.ui.components.PagerWithTabs
import app.ui2.AppNavigator
import com.belvania.fieldtrials.R
import com.google.android.gms.maps.model.LatLng
import trial.list.ui.TrialListScreen
import visitlist.VisitListScreen

/**
 * Main pager screen with the trial list and visit list tabs.
 */
@Composable
fun MainPagerScreen(
    navController: NavController,
    appBarSubtitle: String,
    searchQuery: String,
    menuItems: List<Int>,
    appliedFilters: TrialFilterModel,
    showSyncedOnly: Boolean,
    showHidden: Boolean,
    showFiltered: Boolean,
    bottomLabel: Pair<Int, String?>,
    setSelectedPage: (Int) -> Unit,
    onSearchQueryChanged: (String) -> Unit,
    enterTrialSyncSelection: () -> Unit,
    exitTrialSyncSelection: () -> Unit,
    revertTrialSyncChanges: () -> Unit,
    dismissTrialVersionBanner: () -> Unit,
    onNavigateToSync: () -> Unit,
    onNavigateToSendFeedback: () -> Unit,
    onNavigateToQrReader: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToOverview: (AppNavigator.NavigateToOverviewArgs) -> Unit,
    onNavigateToTrial: (Int) -> Unit,
    onNavigateToSite: (LatLng) -> Unit,
    onNavigateToAbout: () -> Unit,
) {
    // The order of these titles fixes the tab indexes used by the pager below: 0 is the trial list
    // and 1 is the visit list, so reordering one without the other mismatches titles and content.
    val tabItems = listOf(stringResource(R.string.all_trials), stringResource(R.string.my_visits))

    // The top bar reads the active filter count from appliedFilters each time it composes. In the
    // bottom bar, a null second value of bottomLabel shows the plain string, and a non-null one is
    // passed as the string's single format argument.
    Scaffold(
        topBar = {
            val filterCounter = appliedFilters.getActiveFilterCount()
            MainPagerAppBar(
                appBarSubtitle,
                searchQuery,
                filterCounter,
                menuItems,
                showSyncedOnly,
                exitTrialSyncSelection,
                { action ->
                    when (action) {
                        // Menu actions are matched by their string resource id, and the when has
                        // no else branch, so an id in menuItems without a branch here does nothing
                        // when clicked.
                        R.string.action_get_trial_selection -> enterTrialSyncSelection()
                        R.string.settings_menu_settings -> onNavigateToSettings()
                        R.string.action_send -> onNavigateToSendFeedback()
                        R.string.action_update -> onNavigateToSync()
                        R.string.action_qr_reader -> onNavigateToQrReader()
                        R.string.menu_about -> onNavigateToAbout()
                    }
                },
                onSearchQueryChanged,
                navController::navigateToMainFilter
            )
        },
        bottomBar = {
            val (msgRes, mask) = bottomLabel
            val message = if (mask == null) stringResource(msgRes) else stringResource(msgRes, mask)
            BottomStatusPanel(
                message,
                onNavigateToSync
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier.padding(innerPadding)
        ) {
            // The two banners are controlled separately, so both can appear at once, stacked above
            // the pager in this order.
            if (showHidden) {
                TrialSelectionChangeBanner(
                    revertTrialSyncChanges,
                    onNavigateToSync
                )
            }

            if (showFiltered) {
                TrialVersionChangeBanner(
                    onNavigateToSync,
                    dismissTrialVersionBanner
                )
            }

            // Main pager with tabs
            PagerWithTabs(
                tabs = tabItems,
                onPageChange = setSelectedPage
            ) { index ->
                when (index) {
                    // The index matches the position in tabItems, and any index other than 0 or 1
                    // renders nothing.
                    0 -> TrialListScreen(
                        onNavigateToTrial,
                        onNavigateToSync
                    )

                    // The visit list gets two row callbacks and the site callback: the first sends
                    // scheduled rows to create-visit and actual rows to the overview, while the
                    // second acts only on scheduled rows.
                    1 -> VisitListScreen(
                        { item: VisitListItem ->
                            if (item.isRepeated) {
                                // On this callback, a scheduled visit that no site can take any
                                // more does nothing. An actual visit opens the overview through
                                // onNavigateToOverview instead.
                                if (item.isEditable) {
                                    // This resolves to the private single-argument extension at
                                    // the end of this file, which unpacks the row into the
                                    // named-argument navigateToCreateVisit.
                                    navController.navigateToCreateVisit(item)
                                }
                            } else {
                                // Actual visits carry the trial, the visit and its site into the
                                // overview.
                                onNavigateToOverview(
                                    AppNavigator.NavigateToOverviewArgs(item.statusColor, item.mainVisitId, item.firstVisitId)
                                )
                            }
                        },
                        { item: VisitListItem ->
                            if (item.isRepeated) {
                                // Unlike the first callback, this one opens the create-visit flow
                                // without checking isEditable. Actual visits are ignored here.
                                navController.navigateToCreateVisit(item)
                            }
                        },
                        onNavigateToSite
                    )
                }
            }
        }
    }
}

/** Opens the create-visit flow for a scheduled visit row of the visit list. */
private fun NavController.navigateToCreateVisit(item: VisitListItem) {
    // The id and isDateRequired come from the row's nested scheduledVisit, and every other
    // argument is read from a top-level field of the row, mapped exactly as written.
    navigateToCreateVisit(
        scheduledVisitId = item.data.scheduledVisit.id,
        scheduledVisitName = item.visitName,
        scheduledDate = item.source,
        trialId = item.statusColor,
        trialName = item.statusText,
        measurementCountString = item.measurementCount,
        countState = item.countState,
        isDateRequired = item.data.scheduledVisit.isDateRequired
    )
}

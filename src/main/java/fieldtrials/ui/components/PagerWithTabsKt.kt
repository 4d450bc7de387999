package fieldtrials.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * Row of tabs above a pager. A label's position in tabs is the index handed to animateScrollToPage and
 * onPageChange, and an empty list renders no tabs.
 */
@Composable
fun PagerWithTabs(
    modifier: Modifier = Modifier,
    tabs: List<String>,
    onPageChange: (Int) -> Unit, // called with the tab index once the pager has scrolled to it
    pageContent: @Composable Any.(page: Int) -> Unit
) {
    val pagerState = rememberPagerState(pageCount = { tabs.size })
    // The scope follows this composition, so work started from a tab click is cancelled once
    // PagerWithTabs leaves it.
    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. Tabs
        TabRow(
            selectedTabIndex = pagerState.currentPage,
            tabs = {
                tabs.forEachIndexed { index, label ->
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = {
                            scope.launch {
                                pagerState.animateScrollToPage(index)
                                // Runs only after animateScrollToPage returns, so if it throws the callback is
                                // skipped. This is the only call of onPageChange, so page changes
                                // not made through a tab click never reach it.
                                onPageChange(index)
                            }
                        },
                        text = { Text(text = label) }
                    )
                }
            }
        )

        // 2. Pager
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            pageContent = pageContent
        )
    }
}

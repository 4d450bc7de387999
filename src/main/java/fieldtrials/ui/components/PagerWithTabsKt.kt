package fieldtrials.ui.components

import Cg.d
import W0.R0_2
import W0.U0_2
import W0.a1_2
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.d
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import m1.e_2
import u0.d_2
import z0.B_2
import z0.h0

/**
 * Row of tabs above a pager. A label's position in tabs is the index handed to f0 and
 * onPageChange, and an empty list renders no tabs.
 */
@Composable
fun PagerWithTabs(
    modifier: Modifier = Modifier,
    tabs: List<String>,
    onPageChange: (Int) -> Unit, // called with the tab index once the pager has scrolled to it
    pageContent: @Composable Any.(page: Int) -> Unit
) {
    val pagerState = h0.n(pageCount = { 2 })
    // The scope follows this composition, so work started from a tab click is cancelled once
    // PagerWithTabs leaves it.
    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier,
        verticalArrangement = d_2.a.h(),
        horizontalAlignment = e_2.a.k()
    ) {
        // 1. Tabs
        U0_2.a(
            selectedTabIndex = pagerState.w(),
            tabs = {
                tabs.forEachIndexed { index, label ->
                    R0_2.b(
                        selected = pagerState.w() == index,
                        onClick = {
                            scope.d {
                                pagerState.f0(index)
                                // Runs only after f0 returns, so if f0 throws the callback is
                                // skipped. This is the only call of onPageChange, so page changes
                                // not made through a tab click never reach it.
                                onPageChange(index)
                            }
                        },
                        text = { a1_2.b(text = label) }
                    )
                }
            }
        )

        // 2. Pager
        B_2.g(
            state = pagerState,
            modifier = Modifier.d(),
            pageContent = pageContent
        )
    }
}

/*
 * Shows one trial's sections in a tabbed pager driven by a view model's UI state. onCreate
 * connects the pager adapter to the tab layout, logs a screen view and starts collecting uiState.
 * Every emitted state passes through renderState, which toggles the progress bar, refreshes the
 * adapter and picks the page to show. The selected tab is written to the saved-state bundle under
 * the same key renderState reads back, and the toolbar menu offers a tracked shortcut to the trial
 * overview.
 */
package com.belvania.fieldtrials.activities

import analytics.AnalyticEvent
import analytics.AnalyticsEventSink
import analytics.ScreenName
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvania.fieldtrials.activities.base.BaseActivity
import com.google.android.material.tabs.TabLayoutMediator
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.ActivityTrialDetailBinding
import com.belvania.fieldtrials.router.ScreenRouter
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class TrialDetailActivity : BaseActivity() {

    private val viewModel: TrialDetailViewModel by viewModel()
    private val pagerAdapter = SectionsPager(this)
    private val analytics: AnalyticsEventSink by inject()
    private lateinit var binding: ActivityTrialDetailBinding

    override fun configureActivity(config: base.BaseActivity.ActivityConfig) {
        config.layoutRes = R.layout.activity_trial_detail
        config.hasToolbar = true
        config.hasTabs = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTrialDetailBinding.bind(findViewById(R.id.detailContainer))
        binding.viewPager.adapter = pagerAdapter
        // The mediator needs the pager's adapter to be set before attach, which is why the
        // assignment above comes first.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, i ->
            tab.setText(pagerAdapter.getPageTitle(i))
        }.attach()

        analytics.trackEvent(AnalyticEvent.ScreenEvent(ScreenName.TRIAL_DETAIL))

        lifecycleScope.launch {
            // Collection runs while the activity is at least CREATED, so updates keep rendering
            // even while it is stopped in the background.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.uiState.collect { state ->
                    renderState(state, savedInstanceState)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.trial_detail_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.overviewIcon) {
            analytics.trackEvent(
                AnalyticEvent.TapEvent(screenName = ScreenName.TRIAL_DETAIL, elementName = "open_overview")
            )
            // A missing trial_id extra falls back to 0.
            ScreenRouter.openOverview(this, intent.getIntExtra("trial_id", 0), null)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("tab", binding.tabLayout.selectedTabPosition)
    }

    private fun renderState(
        state: TrialDetailViewModel.UiState,
        savedInstanceState: Bundle?,
    ) {
        binding.progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        pagerAdapter.updateContents(state.items, state.trialId)

        // This runs on every emitted state. With a restored bundle, each update returns to the
        // saved tab; otherwise each update jumps to the last page, so 3 items select index 2.
        if (savedInstanceState != null) {
            binding.viewPager.setCurrentItem(savedInstanceState.getInt("tab"), false)
        } else {
            binding.viewPager.setCurrentItem(state.items.size - 1, false)
        }
    }

    companion object
}

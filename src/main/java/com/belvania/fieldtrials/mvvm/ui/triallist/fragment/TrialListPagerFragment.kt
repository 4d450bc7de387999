/*
 * Hosts a tabbed pager of trial lists under a toolbar whose menu is driven by
 * TrialListPagerViewModel. The view model is bound to the host activity on attach and notified on
 * each resume, and the layout binding reads it directly. Once the view exists, the toolbar becomes
 * the activity's action bar and the pager gets its tabs. When the options menu is built, its
 * layout, search view, filter badge and sync-mode groups all come from view model data, observed
 * against the view lifecycle.
 */
package com.belvania.fieldtrials.mvvm.ui.triallist.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayoutMediator
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.FragmentTrialListBinding
import com.belvania.fieldtrials.mvvm.ui.triallist.adapter.TrialListPagerAdapter
import com.belvania.fieldtrials.mvvm.viewmodel.triallist.TrialListPagerViewModel
import com.belvania.fieldtrials.overview.views.OverviewFiltersActionView
import org.koin.androidx.viewmodel.ext.android.viewModel

class TrialListPagerFragment : Fragment() {

    private val viewModel: TrialListPagerViewModel by viewModel()
    private lateinit var binding: FragmentTrialListBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTrialListBinding.inflate(inflater, container, false)
        // Lets LiveData used in the layout update the views only while the fragment's view is
        // alive.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        // Without this, onCreateOptionsMenu is never called and no menu bindings are made.
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let { viewModel.bind(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupPager()
    }

    override fun onResume() {
        super.onResume()
        viewModel.viewResumed()
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Read once, not observed: if toolbarData has no value yet or no menuLayout, no menu is
        // inflated and none of the bindings run.
        viewModel.toolbarData.value?.menuLayout?.let { menuId ->
            inflater.inflate(menuId, menu)
            bindMenuData(menu)
        }
    }

    private fun setupToolbar() {
        val activity = this.activity as? AppCompatActivity
        binding.appbar.toolbar.title = ""

        activity?.setSupportActionBar(binding.appbar.toolbar)
    }

    private fun setupPager() {
        val adapter = TrialListPagerAdapter(this)
        binding.pager.adapter = adapter
        // The adapter returns string resource ids, so each title goes through getString; attach
        // keeps tabs and pages in step.
        TabLayoutMediator(binding.tabLayout, binding.pager) { tab, position ->
            tab.text = getString(adapter.getPageTitle(position))
        }.attach()
    }

    private fun bindMenuData(menu: Menu) {
        bindSearchView(menu)
        bindSyncEnabling(menu)
        bindFilterView(menu)
    }

    private fun bindFilterView(menu: Menu) {
        val filterItem = menu.findItem(R.id.open_filters)
        val filterView = filterItem?.actionView as? OverviewFiltersActionView

        // Each emission replaces the click listener and badge count; if the item is missing or not
        // an OverviewFiltersActionView, updates are dropped.
        viewModel.filterMenuData.observe(viewLifecycleOwner) { filter ->
            filterView?.setOnClickListener { filter.onClickListener.invoke() }
            filterView?.update(filter.filterCount)
        }
    }

    private fun bindSyncEnabling(menu: Menu) {
        // When isEnabling is true, the base items are hidden and only the done item shows; when
        // false, the reverse.
        viewModel.enablingSync.observe(viewLifecycleOwner) { isEnabling ->
            menu.setGroupVisible(R.id.group_base_items, !isEnabling)
            menu.setGroupVisible(R.id.group_done_item, isEnabling)
        }
    }

    private fun bindSearchView(menu: Menu) {
        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem?.actionView as? SearchView

        // The search data is captured when the menu is built, and its handlers' return values tell
        // SearchView whether the event was handled.
        viewModel.toolbarData.value?.searchViewData?.let { searchData ->
            searchView?.queryHint = searchData.hint
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?) = searchData.onQueryTextSubmit(query)
                override fun onQueryTextChange(newText: String?) = searchData.onQueryTextChange(newText)
            })
        }
    }
}

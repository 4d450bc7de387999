/*
 * Turns a list of string-resource ids into ViewPager2 pages. Each id is both the page's title, via
 * getPageTitle, and the key that decides which fragment createFragment builds. The pager shows no
 * pages until updateContents fills the list. The stored trial id is parsed to Int each time a
 * fragment is created, so a non-numeric id throws NumberFormatException when the page is built.
 */
package com.belvania.fieldtrials.activities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.belvania.fieldtrials.R
import app.selection.SiteSelectionFragment
import app.selection.TrialDatasetListFragment
import app.selection.TrialDetailFragment

class SectionsPager(activity: FragmentActivity) :
    FragmentStateAdapter(activity) {
    /**
     * Resource ids in display order, so position n is always pages[n].
     */
    private val pages = mutableListOf<Int>()
    private var trialId: String? = null

    override fun getItemCount(): Int {
        return pages.size
    }

    override fun createFragment(position: Int): Fragment {
        return when (pages[position]) {
            R.string.trial_observation_groups_title ->
                TrialDatasetListFragment.newInstance(trialId?.toInt(), null)

            R.string.trial_details_title ->
                TrialDetailFragment.newInstance(trialId?.toInt())

            // The sites and visits pages use the same fragment and differ only in the last flag:
            // false for sites, true for visits.
            R.string.sites ->
                SiteSelectionFragment.newInstance(
                    trialId?.toInt(),
                    null,
                    null,
                    null,
                    false
                )

            R.string.visits ->
                SiteSelectionFragment.newInstance(
                    trialId?.toInt(),
                    null,
                    null,
                    null,
                    true
                )

            else -> {
                Fragment() // should never happen
            }
        }
    }

    fun getPageTitle(position: Int): Int {
        return pages[position]
    }

    /**
     * Sets both the id and the list before notifyDataSetChanged, so the pager's rebuild sees the
     * new trial and new pages together.
     */
    fun updateContents(items: List<Int>, trialId: String) {
        this.trialId = trialId
        pages.clear()
        pages.addAll(items)
        notifyDataSetChanged()
    }
}

/*
 * Supplies the two trial list pages, and one array decides each position's fragment, its title and
 * the page count.
 */
package com.belvania.fieldtrials.mvvm.ui.triallist.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.mvvm.ui.triallist.fragment.TrialListByTrialFragment
import com.belvania.fieldtrials.mvvm.ui.triallist.fragment.TrialListByVisitFragment

class TrialListPagerAdapter(
    parentFragment: Fragment
) : FragmentStateAdapter(parentFragment) {
    /**
     * The order sets the positions: 0 is trials and 1 is visits.
     */
    private val pages = arrayOf(R.string.trials, R.string.visits)

    override fun getItemCount(): Int {
        return pages.size
    }

    override fun createFragment(position: Int): Fragment {

        // Branches on the title resource at that position, so reordering the array moves the
        // fragments with it.
        return when (pages[position]) {
            R.string.trials -> TrialListByTrialFragment()
            R.string.visits -> TrialListByVisitFragment()
            else -> throw IllegalArgumentException("Invalid page position")
        }
    }

    /**
     * Returns a string resource id rather than text, and a position outside 0..1 throws from the
     * array access.
     */
    fun getPageTitle(position: Int): Int {
        return pages[position]
    }
}

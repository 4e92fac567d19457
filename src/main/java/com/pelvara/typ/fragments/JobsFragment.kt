/*
 * Shows a two-tab pager that switches between an active-jobs page and a posted-jobs page.
 * onViewCreated builds a list of title and fragment pairs, gives it to the inner adapter and binds
 * the tab strip to the pager. The tab labels then come from the adapter's getPageTitle.
 */
package com.pelvara.typ.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.pelvara.typ.R
import com.pelvara.typ.models.ViewPagerModel
import kotlinx.android.synthetic.main.fragment_jobs.*

class JobsFragment : Fragment() {
    // Assigned in onViewCreated; reading it before then throws
    // UninitializedPropertyAccessException.
    private lateinit var pagerAdapter: PagerAdapter
    private var positionForFragment = 0
    private var viewPagerModels = ArrayList<ViewPagerModel>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_jobs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts a fresh list every time the view is created, so a recreated view does not get the
        // two pages appended a second time.
        viewPagerModels = ArrayList()
        val title = resources.getString(R.string.str_jobs)
        var fragment: Fragment = ActiveJobsFragment()
        viewPagerModels.add(ViewPagerModel(title, fragment))
        val postedJobsTitle = resources.getString(R.string.str_posted_jobs)

        fragment = PostedJobsFragment()
        viewPagerModels.add(ViewPagerModel(postedJobsTitle, fragment))
        // With only two pages, a limit of 2 keeps both pages alive whichever one is showing.
        viewPager.offscreenPageLimit = 2
        // childFragmentManager is used because the pages are nested inside this fragment.
        pagerAdapter = PagerAdapter(childFragmentManager, viewPagerModels)
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
    }

    // Returns the prebuilt fragment instances by index, so page order follows list order: position
    // 0 is the active-jobs page and position 1 is the posted-jobs page.
    inner class PagerAdapter(
        fm: FragmentManager,
        private val viewPagerModels: ArrayList<ViewPagerModel>
    ) :
        FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return viewPagerModels[position].fragment
        }

        override fun getCount(): Int {
            return viewPagerModels.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return viewPagerModels[position].title
        }
    }
}

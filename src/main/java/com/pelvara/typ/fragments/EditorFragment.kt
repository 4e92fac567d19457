/*
 * Hosts three titled tabs in a ViewPager. onViewCreated builds a list of title and fragment pairs,
 * hands it to the inner PagerAdapter on the child fragment manager and links the TabLayout to the
 * pager. The adapter reads both the pages and their tab labels from that same list.
 */
package com.pelvara.typ.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pelvara.typ.R
import com.pelvara.typ.models.ViewPagerModel
import com.google.android.material.tabs.TabLayout

class EditorFragment : Fragment() {
    /**
     * Rebuilt in each onViewCreated, so every time the view is recreated the page fragments are
     * new instances.
     */
    private var viewPagerModels = ArrayList<ViewPagerModel>()
    private lateinit var pagerAdapter: PagerAdapter

    /**
     * getItem returns the instance stored in the list rather than creating one, so each page is
     * the fragment built in onViewCreated.
     */
    inner class PagerAdapter(fm: FragmentManager, private var viewPagerModels: ArrayList<ViewPagerModel>) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return viewPagerModels[position].fragment
        }

        override fun getCount(): Int {
            return viewPagerModels.size
        }

        /**
         * Supplies the tab text once setupWithViewPager links the TabLayout.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return viewPagerModels[position].title
        }
    }

   override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
       inflater.inflate(R.layout.fragment_editors, container, false)

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
       super.onViewCreated(view, savedInstanceState)
       viewPagerModels = ArrayList()
       viewPagerModels.add(ViewPagerModel("President", EditorOneFragment()))
       viewPagerModels.add(ViewPagerModel("Secretary", EditorTwoFragment()))
       viewPagerModels.add(ViewPagerModel("Editors", EditorThreeFragment()))
       // With three pages, a limit of 3 keeps every page alive while swiping instead of destroying
       // off-screen ones.
       requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
       // The child fragment manager ties the pages to this fragment's lifecycle.
       pagerAdapter = PagerAdapter(childFragmentManager, viewPagerModels)
       requireView().findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter
       // This runs after the adapter is set, so the tabs are built from its three titles.
       requireView().findViewById<TabLayout>(R.id.tabLayout)
           .setupWithViewPager(requireView().findViewById(R.id.viewPager))
   }
}

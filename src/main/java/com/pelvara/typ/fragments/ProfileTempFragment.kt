/*
 * Hosts the profile screen as a tabbed pager. The registered-info page is always present, and the
 * professional-info page is added for every member type but one; for that type the tab strip is
 * hidden. The list of title and fragment pairs is built once per view and handed to an inner
 * adapter, and the tab layout takes its tabs and titles from that adapter.
 */
package com.pelvara.typ.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.pelvara.typ.R
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.models.ViewPagerModel
import com.google.android.material.tabs.TabLayout

class ProfileTempFragment : Fragment() {

    private lateinit var pagerAdapter: PagerAdapter
    private var positionForFragment: Int = 0
    private var viewPagerModels: ArrayList<ViewPagerModel> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile_temp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list is rebuilt each time the view is created, so a recreated view gets fresh page
        // fragments.
        viewPagerModels = ArrayList()
        viewPagerModels.add(ViewPagerModel(getString(R.string.str_profile),
                ProfileRegisteredInfoFragment()))

        // Both sides are lowercased, so the member type matches regardless of case. A match leaves
        // a single page, and the tab strip is hidden because there is nothing to switch between.
        if (LoginHelper.getInstance().userData.memberType.toLowerCase() != "Kishore Mandal".toLowerCase()) {
            viewPagerModels.add(ViewPagerModel(getString(R.string.str_professional_info), ProfileProfessionalInfoFragment()))
        } else {
            requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
        }

        // With at most two pages and a limit of two, no page leaves the kept range while swiping.
        // Their views are therefore not torn down and rebuilt, and the professional page's load is
        // not repeated by swiping.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 2
        // The child fragment manager ties the pages to this fragment's lifecycle rather than to
        // the activity's.
        pagerAdapter = PagerAdapter(childFragmentManager, viewPagerModels)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter

        // setupWithViewPager creates one tab per adapter page, titled by getPageTitle, and keeps
        // the selected tab and the page in step.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPager))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    inner class PagerAdapter(fm: FragmentManager, private var viewPagerModels: ArrayList<ViewPagerModel>) : FragmentStatePagerAdapter(fm) {
        /**
         * Returns the stored instance instead of a new one; the state adapter calls this only when
         * it needs a fragment for a position it is not already holding.
         */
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

/*
 * Profile screen that shows a member's details in swipeable tabs. The member type and membership
 * number come from the intent and default to empty. A registered-info page is always added. A
 * professional-info page is added unless the member type equals "Kishore Mandal" ignoring case;
 * for that type the tab strip is hidden and the title changes. The inner adapter serves titles and
 * fragments from the ordered page list.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.pelvara.typ.R
import com.pelvara.typ.fragments.SearchProfessionalInfoFragment
import com.pelvara.typ.fragments.SearchRegisteredInfoFragment
import com.pelvara.typ.models.ViewPagerModel
import com.pelvara.typ.utils.Utility
import kotlinx.android.synthetic.main.activity_search_profile.*

class SearchProfileActivity : AppCompatActivity() {

    // List order is tab order; index 0 is always the registered-info page.
    private var viewPagerModels = arrayListOf<ViewPagerModel>()
    private lateinit var pagerAdapter: PagerAdapter

    // With no "memberType" extra this stays empty, and an empty type does not match "kishore
    // mandal", so both pages are shown.
    var memberType = ""
    var memberShipNo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_profile)

        tvTitle.text = resources.getString(R.string.str_profile)

        llRight.visibility = View.INVISIBLE
        llLeft.setOnClickListener {
            onBackPressed()
        }

        if (intent.hasExtra("memberType")) {
            memberType = intent.getStringExtra("memberType")!!
        }

        if (intent.hasExtra("membershipNo")) {
            memberShipNo = intent.getStringExtra("membershipNo")!!
        }

        viewPagerModels = arrayListOf()
        viewPagerModels.add(
            ViewPagerModel(
                resources.getString(R.string.str_profile),
                SearchRegisteredInfoFragment()
            )
        )

        // Both sides are lower-cased, so "KISHORE MANDAL" also gives the single-page layout.
        if (memberType.toLowerCase() != "Kishore Mandal".toLowerCase()) {
            viewPagerModels.add(
                ViewPagerModel(
                    resources.getString(R.string.str_professional_info),
                    SearchProfessionalInfoFragment()
                )
            )

            tvTitle.text = resources.getString(R.string.str_profile)
        } else {
            tabLayout.visibility = View.GONE
            tvTitle.text = resources.getString(R.string.str_kishore__mandal)
        }

        // With at most two pages, a limit of 2 keeps every page's fragment alive while the user
        // swipes.
        viewPager.offscreenPageLimit = 2
        pagerAdapter = PagerAdapter(supportFragmentManager, viewPagerModels)
        viewPager.adapter = pagerAdapter

        // The tab labels come from PagerAdapter.getPageTitle, which means the ViewPagerModel
        // titles.
        tabLayout.setupWithViewPager(viewPager)

    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }


    inner class PagerAdapter(
        fragmentManager: FragmentManager,
        private val viewPagerModels: ArrayList<ViewPagerModel>
    ) :
        FragmentStatePagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment {
            // Returns the fragment instance created in onCreate, so the same instance is handed
            // back each time a position is requested.
            return viewPagerModels[position].fragment
        }

        override fun getCount(): Int {
            return viewPagerModels.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return viewPagerModels[position].title
        }
    }

}

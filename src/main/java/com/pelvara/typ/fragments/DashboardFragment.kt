/*
 * Shows the app's dashboard: six tiles, each of which opens its own activity through
 * Utility.callActivity with the fragment's context. The fragment keeps no state and loads no data;
 * everything happens in the click listeners set in onViewCreated.
 */
package com.pelvara.typ.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.pelvara.typ.R
import com.pelvara.typ.activities.ATDCListActivity
import com.pelvara.typ.activities.AdvertisementListActivity
import com.pelvara.typ.activities.CommitteeActivity
import com.pelvara.typ.activities.EventsActivity
import com.pelvara.typ.activities.EyeDonationActivity
import com.pelvara.typ.activities.MemberListActivity
import com.pelvara.typ.utils.Utility

class DashboardFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Only inflates the layout here; the listeners are set in onViewCreated, once the view
        // exists.
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tile maps to exactly one activity class, and a tap only starts that screen.
        requireView().findViewById<LinearLayout>(R.id.llSearchMember).setOnClickListener {
            Utility.callActivity(context, MemberListActivity::class.java)
        }
        requireView().findViewById<LinearLayout>(R.id.llEvents).setOnClickListener {
            Utility.callActivity(context, EventsActivity::class.java)
        }
        // The ATDC tile opens ATDCListActivity.
        requireView().findViewById<LinearLayout>(R.id.llATDC).setOnClickListener {
            Utility.callActivity(context, ATDCListActivity::class.java)
        }
        requireView().findViewById<LinearLayout>(R.id.llCommittee).setOnClickListener {
            Utility.callActivity(context, CommitteeActivity::class.java)
        }
        requireView().findViewById<LinearLayout>(R.id.llEyeDonation).setOnClickListener {
            Utility.callActivity(context, EyeDonationActivity::class.java)
        }
        requireView().findViewById<LinearLayout>(R.id.llAdvertisement).setOnClickListener {
            Utility.callActivity(context, AdvertisementListActivity::class.java)
        }
    }
}

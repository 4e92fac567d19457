/*
 * Shows a paged list of upcoming events for one branch, loaded from the "Event/getUpcomingEvent"
 * endpoint, with a dialog for picking another branch. onViewCreated wires the adapter, the paging
 * scroll listener, the branch picker and swipe-to-refresh, then calls callApi. callApi resets the
 * paging state and calls refresh, which requests currentPage and appends the answer to the list
 * the adapter was given. Scrolling near the end bumps currentPage and calls refresh after a delay.
 * resetCount is shared by all of these, so answers and delayed loads from before a reset are
 * ignored. Choosing a branch resets the list and reloads it from the first page.
 */
package com.pelvara.typ.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.typ.R
import com.pelvara.typ.activities.EventDetailsActivity
import com.pelvara.typ.adapters.UpcomingEventsAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.BranchModel
import com.pelvara.typ.models.EventsModel
import com.pelvara.typ.utils.Utility
import com.pelvara.typ.views.PaginationScrollListener
import org.json.JSONObject
import java.util.Calendar

/**
 * Fragment that owns the paging state and also receives row taps from the adapter through
 * OnItemClickListener.
 */
class UpcomingEventsFragment : Fragment(), OnItemClickListener {

    private lateinit var upcomingEventsAdapter: UpcomingEventsAdapter
    /**
     * Rows shown by the adapter. They are cleared or appended in place, and the adapter is then
     * told through notifyDataSetChanged.
     */
    private val upcomingEventsModels = ArrayList<EventsModel>()
    /**
     * Page number sent to the server. It starts at PAGE_START, goes up by one per scroll load, and
     * goes back down by one when a later page fails.
     */
    var currentPage = PAGE_START
    /**
     * Sent as pageSize, so each later page adds at most this many rows.
     */
    private val LIMIT = 20
    var isLastPage = false
    /**
     * Holds the server's "Totalrecords" value, read from the first page only. The scroll listener
     * reports it as the total page count.
     */
    var TOTAL_PAGES: Int = 0
    var isLoading = false
    /**
     * Branch sent with every events request. It starts from the logged-in user's branch and
     * changes only through the picker.
     */
    private var branchSelectedId = 0
    /** Raised by each reset of the list, so a page asked for before the latest reset is dropped. */
    private var resetCount = 0

    /**
     * Kept index-aligned with branchNames, so the index the dialog reports picks both the label
     * and the id.
     */
    var branchModels = arrayListOf<BranchModel>()
    var branchNames = arrayOf<String>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_upcoming_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // preparing layout used by RecyclerView
        upcomingEventsAdapter = UpcomingEventsAdapter(requireActivity(), upcomingEventsModels, this)

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = upcomingEventsAdapter

        requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager) {
            override fun loadMoreItems() {
                // isLoading is set before the delayed refresh so the scroll listener does not
                // request the same page again while this one is pending. The page's answer clears
                // it; a failed page is stepped back, so the next scroll asks for it again.
                isLoading = true
                // Cleared here and set again by the page's answer when no rows remain.
                isLastPage = false
                currentPage += 1

                // load the next page after a short delay, unless the list was reset or the view is
                // gone by then
                val reset = resetCount
                Handler().postDelayed({
                    if (this@UpcomingEventsFragment.view != null && reset == resetCount) refresh()
                }, 1000)
            }

            // Reports TOTAL_PAGES, which is the record total from the first page rather than a
            // count of pages.
            override fun getTotalPageCount() = TOTAL_PAGES

            override fun isLastPage() = isLastPage

            override fun isLoading() = isLoading

        })

        requireView().findViewById<RelativeLayout>(R.id.rlSelectBranch).setOnClickListener { onClickBranch() }

        // The first load uses the logged-in user's branch and shows its name on the picker label.
        branchSelectedId = LoginHelper.getInstance().getUserData().branchId

        requireView().findViewById<TextView>(R.id.tvSelectBranch).text = LoginHelper.getInstance().getUserData().branchName

        // First load: clears everything and requests the first page.
        callApi()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            // The spinner is switched off at once instead of waiting for the answer. callApi then
            // drops the rows and reloads from the first page.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
            callApi()
        }

    }

    /**
     * Shows the "no data" text when no rows are held, and the list otherwise. Callers run this
     * after each answer, success or failure.
     */
    private fun setList() {
        if (upcomingEventsModels.size > 0) {
            requireView().findViewById<TextView>(R.id.tvNoDataFound)!!.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoDataFound)!!.visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView)!!.visibility = View.GONE
        }
    }

    /**
     * Order matters. Raising resetCount after clearing makes any answer or delayed load still in
     * flight be ignored, so it cannot append rows to the fresh list.
     */
    private fun callApi() {
        upcomingEventsModels.clear()
        upcomingEventsAdapter.notifyDataSetChanged()
        resetCount++
        isLoading = false
        isLastPage = false
        TOTAL_PAGES = 0
        currentPage = PAGE_START
        refresh()
    }

    internal fun refresh() {
        // Hides the empty-state text while the request is pending. setList shows it again if the
        // answer leaves no rows.
        requireView().findViewById<TextView>(R.id.tvNoDataFound)!!.visibility = View.GONE
        val bodyParam = HashMap<String, Any>()
        bodyParam["branchId"] = branchSelectedId
        // Events are requested from today's date, formatted as year-month-day, for the selected
        // branch.
        bodyParam["eventDate"] = DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        bodyParam["eventId"] = ""
        bodyParam["pageNumber"] = currentPage
        bodyParam["pageSize"] = LIMIT
        // An answer to a page asked for before the latest reset, or after the view is gone, is
        // dropped.
        val reset = resetCount
        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (view == null || reset != resetCount) return
                try {
                    isLoading = false
                    val jsonResponse = JSONObject(response)
                    if (jsonResponse.has("data")) {
                        val data = jsonResponse.getJSONObject("data")
                        val eventResult = data.getJSONArray("eventResult")

                        // The footer is removed before new rows are appended. It is added back
                        // below only when more rows remain.
                        upcomingEventsAdapter.removeLoadingFooter()

                        for (i in 0 until eventResult.length()) {
                            val eventResultObject = eventResult.getJSONObject(i)
                            upcomingEventsModels.add(
                                EventsModel(
                                    eventId = eventResultObject.getInt("eventId"),
                                    branchId = eventResultObject.getString("branchId"),
                                    eventName = eventResultObject.getString("eventName"),
                                    startDateTime = eventResultObject.getString("startDateTime"),
                                    endDateTime = eventResultObject.getString("endDateTime"),
                                    eventVenue = eventResultObject.getString("eventVenue"),
                                    description = eventResultObject.getString("description"),
                                    sponsorName = eventResultObject.getString("sponsorName"),
                                    conventName = eventResultObject.getString("conventName"),
                                    coConventName = eventResultObject.getString("coConverner"),
                                    eventPhotoPath = eventResultObject.getString("eventPhotoPath"),
                                    eventVenueAddress = JsonHelper.getString(eventResultObject, "eventVenueAddress")
                                )
                            )
                        }
                        if (currentPage == PAGE_START) {
                            // Later pages keep this first-page total, so the end test below always
                            // compares against the same number.
                            TOTAL_PAGES = data.getInt("Totalrecords")
                        }

                        // check whether is last page or not
                        if (TOTAL_PAGES > upcomingEventsModels.size) {
                            if (currentPage <= TOTAL_PAGES) {
                                upcomingEventsAdapter.addLoadingFooter()
                            } else {
                                isLastPage = true
                                upcomingEventsAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            upcomingEventsAdapter.removeLoadingFooter()
                        }
                    }

                    // Refreshes the whole list, so the added rows and any footer change appear
                    // together.
                    upcomingEventsAdapter.notifyDataSetChanged()

                    setList()
                } catch (e: Exception) {
                    // Any parse error lands here and is logged; the rows read before it are shown,
                    // or the empty state when there are none.
                    LogHelper.e("error", e.message!!)
                    upcomingEventsAdapter.notifyDataSetChanged()
                    setList()
                }
            }

            // A failed first page leaves the list empty and the paging state as callApi set it.
            // setList then shows the empty state.
            override fun onFailure(errorMessage: String) {
                if (view == null || reset != resetCount) return
                // A failed later page is undone as loadMoreItems set it up, so the next scroll asks
                // for it again.
                if (currentPage != PAGE_START) {
                    isLoading = false
                    upcomingEventsAdapter.removeLoadingFooter()
                    currentPage--
                }
                setList()
            }
        }
        // The two calls differ only in the trailing false argument passed for later pages.
        if (currentPage == PAGE_START) {
            ApiCallingHelper().callPostApi(context, "Event/getUpcomingEvent", bodyParam, apiCallingInterface)
        } else {
            ApiCallingHelper().callPostApi(context, "Event/getUpcomingEvent", bodyParam, apiCallingInterface, false)
        }

    }

    override fun onItemClick(position: Int) {
        val intent = Intent(context, EventDetailsActivity::class.java)
        // The whole model at the tapped position travels under the "eventId" extra, not just its
        // id.
        intent.putExtra("eventId", upcomingEventsModels[position])
        Utility.callActivity(context, intent)
    }

    private fun onClickBranch() {
        // The branch list is fetched once, on the first tap. After it loads, callGetBranchList
        // calls back here to show the dialog when any came. If the server returns no branches,
        // each tap starts a new fetch.
        if (branchModels.size > 0) {
            // Each item label comes from branchNames, and a tap maps back to branchModels by the
            // same index.
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            builder.setItems(
                branchNames, DialogInterface.OnClickListener { dialog, which ->
                    branchSelectedId = branchModels[which].id
                    requireView().findViewById<TextView>(R.id.tvSelectBranch).text = branchModels[which].name
                    // A new branch resets the list and reloads it from the first page.
                    callApi()
                }
            )
            // A custom title view is inflated for the dialog and given the "select branch" string.
            val view: View = layoutInflater.inflate(R.layout.dialog_title, null)
            view.findViewById<TextView>(R.id.tvTitle).setText(R.string.str_select_branch_name)
            builder.setCustomTitle(view)
            builder.create().show()
        } else {
            callGetBranchList()
        }
    }

    private fun callGetBranchList() {
        // Both lists are emptied before the fetch, so onClickBranch keeps taking the fetch path
        // until an answer fills them.
        branchNames = arrayOf("")
        branchModels = ArrayList()
        ApiCallingHelper().callGetApi(context, "Branch/getAllBranch",
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonArray = JSONObject(response).getJSONArray("data")
                    // Sized to the answer's length, then filled entry by entry in step with
                    // branchModels.
                    branchNames = Array(jsonArray.length()) { "" }
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        branchNames[i] = jsonObject.getString("branchName")
                        branchModels.add(
                            BranchModel(JsonHelper.getInt(jsonObject, "branchId"), JsonHelper.getString(jsonObject, "branchName"),
                                JsonHelper.getString(jsonObject, "status")
                            )
                        )
                    }
                    // Only a filled list reopens the picker, so an empty one does not fetch again
                    // at once in an endless loop.
                    if (branchModels.size > 0) onClickBranch()
                }

                override fun onFailure(errorMessage: String) {
                    // On failure the message is shown as a toast. The branch list stays empty, so
                    // the next tap fetches again.
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    companion object{
        /**
         * Page numbers sent to the server start at 1. Comparing with this value marks the first
         * page, whose answer sets TOTAL_PAGES.
         */
        private const val PAGE_START = 1
    }


}

/*
 * Shows a paged list of past events for one branch, asking the server for rows by branch id,
 * today's date, page number and a page size of 20. callApi clears the list and paging state, then
 * fetches page one. The scroll listener advances currentPage and calls refresh a second later. The
 * answer handler appends rows, reads the total from the first page, and sets the loading footer
 * and isLastPage. resetCount is captured both by the delayed fetch and by each request callback,
 * so answers that predate a swipe refresh or branch change are dropped.
 */
package com.pelvara.typ.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvara.typ.R
import com.pelvara.typ.activities.EventDetailsActivity
import com.pelvara.typ.adapters.PastEventsAdapter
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
import kotlinx.android.synthetic.main.dialog_title.view.*
import kotlinx.android.synthetic.main.fragment_past_events.view.*
import org.json.JSONObject
import java.util.Calendar

/**
 * The adapter gets this fragment as its click listener, so row taps come back to onItemClick with
 * the row's position in pastEventsModels.
 */
class PastEventsFragment : Fragment(), OnItemClickListener {

    /**
     * This one list is handed to the adapter in onViewCreated, and each change to it is followed
     * by notifyDataSetChanged.
     */
    private val pastEventsModels = ArrayList<EventsModel>()
    private lateinit var pastEventsAdapter: PastEventsAdapter

    /**
     * Despite its name, this holds the first page's Totalrecords value, a row count that later
     * code compares with the number of loaded rows.
     */
    var TOTAL_PAGES = 0
    var currentPage = PAGE_START
    var isLastPage = false
    var isLoading = false

    private val LIMIT = 20

    /**
     * Starts as the logged-in user's branch and is replaced by each pick in the branch dialog.
     */
    private var branchSelectedId: Int = 0
    /** Raised by each reset of the list, so a page asked for before the latest reset is dropped. */
    private var resetCount = 0
    /**
     * branchNames and branchModels are filled in the same loop and order, so a dialog index i
     * names branchModels[i].
     */
    var branchNames = arrayOf<String>()
    var branchModels = ArrayList<BranchModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_past_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pastEventsAdapter = PastEventsAdapter(requireActivity(), pastEventsModels, this)
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().recyclerView.layoutManager = linearLayoutManager
        requireView().recyclerView.adapter = pastEventsAdapter
        requireView().recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
                // The listener reads paging state only through these overrides, which return the
                // fragment's fields.
                override fun getTotalPageCount() = TOTAL_PAGES

                override fun loadMoreItems() {
                    // isLoading stays true until the page's answer comes; a failed page is stepped
                    // back, so the next scroll asks for it again.
                    this@PastEventsFragment.isLoading = true
                    this@PastEventsFragment.isLastPage = false
                    // The page number is advanced before the delayed fetch, and refresh() reads it
                    // when the request is built, one second later, unless the list was reset or
                    // the view is gone by then.
                    currentPage++
                    val reset = resetCount
                    // A Handler made with no argument binds to the creating thread's looper, which
                    // is the main thread inside a scroll callback, so refresh runs on the UI
                    // thread.
                    val handler = Handler()
                    handler.postDelayed({
                        if (this@PastEventsFragment.view != null && reset == resetCount) refresh()
                    }, 1000)
                }

                override fun isLastPage() = this@PastEventsFragment.isLastPage

                override fun isLoading() = this@PastEventsFragment.isLoading
            })

        requireView().rlSelectBranch.setOnClickListener { onClickBranch() }
        branchSelectedId = LoginHelper.getInstance().userData.branchId
        requireView().tvSelectBranch.text = LoginHelper.getInstance().userData.branchName
        callApi()
        // The swipe spinner is stopped at once, and the reload then runs as a full reset through
        // callApi rather than appending.
        requireView().swipeToRefresh.setOnRefreshListener { requireView().swipeToRefresh.isRefreshing = false
                callApi() }
    }

    /**
     * Chooses between the empty-state text and the list from the row count; it runs after every
     * answer, including failures and parse errors.
     */
    private fun setList() {
        if (pastEventsModels.size > 0) {
            requireView().tvNoDataFound.visibility = View.GONE
            requireView().recyclerView.visibility = View.VISIBLE
        } else {
            requireView().tvNoDataFound.visibility = View.VISIBLE
            requireView().recyclerView.visibility = View.GONE
        }
    }

    /**
     * The list is cleared and resetCount raised before the new request, so any page still pending
     * or delayed finds a changed count and is dropped. Resetting currentPage to PAGE_START makes
     * refresh take its first-page path.
     */
    private fun callApi() {
        pastEventsModels.clear()
        pastEventsAdapter.notifyDataSetChanged()
        resetCount++
        isLoading = false
        isLastPage = false
        TOTAL_PAGES = 0
        currentPage = PAGE_START
        refresh()
    }


    internal fun refresh() {
        // The empty-state text is hidden while a request is out; setList decides it again once an
        // answer comes.
        requireView().tvNoDataFound.visibility = View.GONE
        val map = HashMap<String, Any>()
        map["branchId"] = branchSelectedId
        // The date is taken fresh on each request, so pages fetched across midnight carry
        // different dates.
        map["eventDate"] = DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        map["eventId"] = ""
        map["pageNumber"] = currentPage
        map["pageSize"] = LIMIT

        // An answer to a page asked for before the latest reset, or after the view is gone, is
        // dropped.
        val reset = resetCount
        val callback = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (view == null || reset != resetCount) return
                try {
                    // isLoading is cleared before parsing, so even if parsing throws, the scroll
                    // listener can ask for more.
                    isLoading = false
                    val jsonObjectMain = JSONObject(response)

                    // Without a data key, no rows are added and the footer is left as it was, but
                    // the adapter is still notified and setList still runs.
                    if (jsonObjectMain.has("data")) {
                        val responseObject = jsonObjectMain.getJSONObject("data")
                        val array = responseObject.getJSONArray("eventResult")
                        // The footer from the previous page comes off before this page's rows are
                        // added.
                        pastEventsAdapter.removeLoadingFooter()
                        var i = 0
                        val len = array.length()
                        while (i < len) {

                            val eventDetail = array.getJSONObject(i)

                            val eventId = eventDetail.getInt("eventId")
                            val branchId = eventDetail.getString("branchId")
                            val eventName = eventDetail.getString("eventName")
                            val startDateTime = eventDetail.getString("startDateTime")
                            val endDateTime = eventDetail.getString("endDateTime")
                            val eventVenue = eventDetail.getString("eventVenue")
                            val description = eventDetail.getString("description")
                            val sponsorName = eventDetail.getString("sponsorName")
                            val conventName = eventDetail.getString("conventName")
                            val coConverner = eventDetail.getString("coConverner")
                            val eventPhotoPath = eventDetail.getString("eventPhotoPath")
                            // This field alone goes through JsonHelper; every other field uses
                            // getString or getInt, which throw if the key is absent, and the catch
                            // below then shows the rows read before it.
                            val eventVenueAddress = JsonHelper.getString(eventDetail, "eventVenueAddress")

                            // Enter data inside all events model list
                            val eventsModel = EventsModel(
                                eventId,
                                branchId,
                                eventName,
                                startDateTime,
                                endDateTime,
                                eventVenue,
                                description,
                                sponsorName,
                                conventName,
                                coConverner,
                                eventPhotoPath,
                                eventVenueAddress
                            )

                            pastEventsModels.add(eventsModel)

                            i++
                        }
                        // Only page one sets the total; later pages keep comparing against it.
                        if (currentPage == PAGE_START) {
                            TOTAL_PAGES = responseObject.getInt("Totalrecords")
                        }
                        // Example: Totalrecords is 45. After page 1 there are 20 rows and 45 > 20,
                        // so the footer is added. After page 3 there are 45 rows, 45 > 45 fails,
                        // and isLastPage is set.
                        if (TOTAL_PAGES > pastEventsModels.size) {
                            // This compares a page number with the row total, so while rows are
                            // still missing the first branch is the one taken.
                            if (currentPage <= TOTAL_PAGES) {
                                pastEventsAdapter.addLoadingFooter()
                            } else {
                                isLastPage = true
                                pastEventsAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            pastEventsAdapter.removeLoadingFooter()
                        }
                    }
                    pastEventsAdapter.notifyDataSetChanged()
                    setList()
                } catch (e: Exception) {
                    LogHelper.e("error", e.message!!)
                    pastEventsAdapter.notifyDataSetChanged()
                    setList()
                }
            }

            override fun onFailure(errorMessage: String) {
                if (view == null || reset != resetCount) return
                // A failed later page is undone as loadMoreItems set it up, so the next scroll asks
                // for it again.
                if (currentPage != PAGE_START) {
                    isLoading = false
                    pastEventsAdapter.removeLoadingFooter()
                    currentPage--
                }
                // A failed first page leaves the list cleared by callApi, so setList shows the
                // empty-state text.
                setList()
            }
        }

        // The first page uses the four-argument call. Later pages pass an extra false, and that
        // flag is the only difference between the two requests.
        if (currentPage == PAGE_START) {
            ApiCallingHelper().callPostApi(context, "Event/getPastEvent/", map, callback)
        } else {
            ApiCallingHelper().callPostApi(context, "Event/getPastEvent/", map, callback, false)
        }
    }

    /**
     * The whole row model, not just its id, goes into the intent under the key eventId.
     */
    override fun onItemClick(position: Int) {
        val intent = Intent(context, EventDetailsActivity::class.java)
        intent.putExtra("eventId", pastEventsModels[position])
        Utility.callActivity(context, intent)

    }

    /**
     * Shows the branch picker when branches are loaded; otherwise fetches them and reopens this
     * method from the success callback when any came.
     */
    private fun onClickBranch() {
        if (branchModels.size > 0) {
            val builder = AlertDialog.Builder(requireActivity())
            // The tapped index selects from branchModels, which relies on both arrays sharing
            // order. A pick runs callApi, which resets paging and reloads page one for the new
            // branch.
            builder.setItems(branchNames) { _, i ->
                branchSelectedId = branchModels[i].id
                requireView().tvSelectBranch.text = branchModels[i].name
                callApi()
            }
            // The title view is inflated with no parent, since the dialog attaches it through
            // setCustomTitle.
            val view = layoutInflater.inflate(R.layout.dialog_title, null)
            view.tvTitle.setText(R.string.str_select_branch_name)
            builder.setCustomTitle(view)
            builder.create().show()
        } else {
            callGetBranchList()
        }
    }

    private fun callGetBranchList() {
        // Both lists are emptied before the request, so a tap while it is still out sees no
        // branches and starts another fetch.
        branchNames = arrayOf("")
        branchModels = ArrayList()
        val callback = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val dataArray = JSONObject(response).getJSONArray("data")
                // The names array is sized to the response. branchModels is appended in the same
                // loop, keeping index i matched across both.
                branchNames = Array(dataArray.length()) { "" }
                for (i in 0 until dataArray.length()) {
                    val group = dataArray.getJSONObject(i)
                    // The dialog label is read with getString, which throws if branchName is
                    // absent, while the model's fields go through JsonHelper.
                    branchNames[i] = group.getString("branchName")
                    branchModels.add(
                        BranchModel(
                            JsonHelper.getInt(group, "branchId"),
                            JsonHelper.getString(group, "branchName"),
                            JsonHelper.getString(group, "status")
                        )
                    )
                }
                // Only a filled list reopens the picker; an empty one is fetched again on the next
                // tap, not at once in an endless loop.
                if (branchModels.size > 0) onClickBranch()
            }

            override fun onFailure(errorMessage: String) {
                // On failure only a toast is shown; both lists stay empty, so the next tap fetches
                // again.
                ToastHelper.displayInfo(errorMessage)
            }
        }
        ApiCallingHelper().callGetApi(context, "Branch/getAllBranch", callback)
    }

    companion object {
        /**
         * Paging is 1-based: page one is sent as pageNumber 1, and onFailure never steps
         * currentPage below it.
         */
        private val PAGE_START = 1
    }

}

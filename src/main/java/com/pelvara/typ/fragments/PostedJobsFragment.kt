/*
 * Shows the signed-in member's posted jobs as a paged list, fetching pages of 20 from the
 * "Job/getJobByMemberId" endpoint. callApi empties the list and starts again from page 1, and it
 * runs on every resume and on swipe-to-refresh. The scroll listener raises currentPage and, after
 * a one-second delay, calls refresh. refresh posts that page and appends the parsed JobsModel rows
 * to the list the adapter shows. The paging fields are shared between the scroll listener and the
 * reply handlers, and resetCount ties each reply to the load that started it; tapping a row opens
 * AddJobActivity for that job.
 */
package com.pelvara.typ.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvara.typ.R
import com.pelvara.typ.activities.AddJobActivity
import com.pelvara.typ.adapters.PostedJobsAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.JobsModel
import com.pelvara.typ.utils.Utility
import com.pelvara.typ.views.PaginationScrollListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes itself to the adapter as the OnItemClickListener, so row taps arrive in onItemClick with
 * the row's position.
 */
class PostedJobsFragment: Fragment(), OnItemClickListener {
    private lateinit var postedJobsAdapter: PostedJobsAdapter
    /**
     * Handed to the adapter in onViewCreated. callApi clears it and onSuccess appends to it, and
     * each change is followed by notifyDataSetChanged.
     */
    private val postedJobsModels: MutableList<JobsModel> = ArrayList<JobsModel>()
    var currentPage = PAGE_START
    /**
     * The scroll listener reads this through isLoading(). It is set in loadMoreItems and cleared
     * by callApi or by the matching load's onSuccess or onFailure.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Sent to the server as pageSize.
     */
    private val LIMIT = 20
    /**
     * Filled from "Totalrecords" on the first page's reply only, then compared with the list size
     * to decide whether more rows remain.
     */
    var TOTAL_PAGES = 0
    /**
     * Counts the fresh loads callApi starts; a reply or a due page of an earlier load is dropped.
     */
    private var resetCount = 0
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_posted_jobs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter can only be built here, because it needs the activity, and callApi uses it,
        // so callApi must not run before this line.
        postedJobsAdapter = PostedJobsAdapter(requireActivity(), postedJobsModels, this)
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = postedJobsAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object: PaginationScrollListener(linearLayoutManager) {
            override fun loadMoreItems() {
                // Set at once rather than when the delayed request starts, so the listener sees a
                // load in progress during the one-second wait.
                isLoading = true
                isLastPage = false
                currentPage += 1
                // load the next page after a short delay, unless the list was reloaded or the
                // screen left meanwhile
                val reset = resetCount
                Handler().postDelayed({ if (this@PostedJobsFragment.view != null && reset == resetCount) refresh() }, 1000)
            }

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }
        })
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            // Turns the spinner off immediately, because the reload shows no progress through this
            // layout.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
            callApi()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches the whole list from page 1 each time the fragment resumes, including on return
        // from AddJobActivity.
        callApi()
    }

    /**
     * Shows the no-data text when the list is empty and the list otherwise. It is called after
     * each reply, success or failure.
     */
    private fun setList() {
        if (postedJobsModels.size > 0) {
            requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }
    }

    fun callApi() {
        postedJobsModels.clear()
        postedJobsAdapter.notifyDataSetChanged()
        // The increment happens before refresh at the end, so the new request captures the new
        // value and older replies or pending page loads no longer match.
        resetCount++
        isLoading = false
        isLastPage = false
        TOTAL_PAGES = 0
        currentPage = PAGE_START
        refresh()
    }


    internal fun refresh() {
        // Hidden while the request runs; setList decides again once a reply arrives.
        requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility = View.GONE
        val body: HashMap<String, Any> = HashMap()
        body["memberId"] = LoginHelper.getInstance().getUserData()!!.memberId
        body["pageNumber"] = currentPage
        body["pageSize"] = LIMIT
        // This load's number is captured here, so the handlers below can tell whether a newer
        // callApi has started since.
        val reset = resetCount
        val apiCallingInterface: ApiCallingInterface = object: ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (view == null || reset != resetCount) return
                try {
                    isLoading = false
                    val jsonObject = JSONObject(response)
                    if (jsonObject.has("data")) {
                        val dataObject: JSONObject = jsonObject.getJSONObject("data")
                        val jsonArray: JSONArray = dataObject.getJSONArray("JobResult")
                        // The footer is taken off before the new rows are appended, and it is
                        // added back below only if more rows remain.
                        postedJobsAdapter.removeLoadingFooter()
                        jsonArray?.let { it ->
                            (0 until jsonArray.length()).forEach {
                                // Each element must carry every field read here. A missing or
                                // wrong-typed key throws JSONException, which skips the rest of
                                // this reply's handling and ends in the catch below.
                                val jsonObject = jsonArray.getJSONObject(it)
                                val jobId = jsonObject.getInt("jobId")
                                val memberId = jsonObject.getString("memberId")
                                val branchId = jsonObject.getString("branchId")
                                val jobTitle = jsonObject.getString("jobTitle")
                                val description= jsonObject.getString("description")
                                val mobileNo = jsonObject.getString("mobileNo")
                                val email = jsonObject.getString("email")
                                val startDateTime = jsonObject.getString("startDateTime")
                                val endDateTime = jsonObject.getString("endDateTime")
                                val isActive = jsonObject.getBoolean("isActive")
                                val jobsModel = JobsModel(jobId, memberId, branchId, jobTitle, description, mobileNo, email, startDateTime, endDateTime, isActive)
                                postedJobsModels.add(jobsModel)
                            }

                        }
                        if (currentPage == PAGE_START) {
                            TOTAL_PAGES = dataObject.getInt("Totalrecords")
                        }
                        // For example, with Totalrecords 45, page 1 brings 20 rows: 45 > 20 and 1
                        // <= 45, so the footer is added. Page 3 brings the last 5, and 45 > 45
                        // fails, so isLastPage becomes true.
                        if (TOTAL_PAGES>postedJobsModels.size) {
                            if (currentPage <= TOTAL_PAGES) {

                                postedJobsAdapter.addLoadingFooter()
                            } else {
                                isLastPage = true

                                postedJobsAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true

                            postedJobsAdapter.removeLoadingFooter()
                        }
                    }
                    postedJobsAdapter.notifyDataSetChanged()
                    setList()
                } catch (e: Exception) {
                    LogHelper.e("error", e.message!!)
                }
            }

            override fun onFailure(errorMessage: String) {
                if (view == null || reset != resetCount) return
                // A failed later page is undone, so the next scroll asks for the same page again.
                isLoading = false
                if (currentPage > PAGE_START) currentPage -= 1
                postedJobsAdapter.removeLoadingFooter()
                setList()
            }

        }
        // The first page uses the four-argument call, while later pages pass an extra false.
        if (currentPage == PAGE_START) {
            ApiCallingHelper().callPostApi(context, "Job/getJobByMemberId", body, apiCallingInterface)
        } else {
            ApiCallingHelper().callPostApi(context, "Job/getJobByMemberId", body, apiCallingInterface, false);

        }
    }

    override fun onItemClick(position: Int) {
        val intent = Intent(context, AddJobActivity::class.java)
        // The whole JobsModel at that position goes under the key "jobId", which the putExtra
        // overloads allow only for a Serializable or Parcelable value.
        intent.putExtra("jobId",postedJobsModels[position])
        Utility.callActivity(context, intent)
    }

    companion object {
        /**
         * Pages are numbered from 1. The first page is the one that reads Totalrecords, and
         * onFailure never steps currentPage below it.
         */
        private const val PAGE_START = 1
    }
}

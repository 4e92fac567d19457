/*
 * Shows today's jobs for one branch as a paged list, asking the server for 20 at a time. callApi
 * clears the list and resets paging state, then refresh posts the request for currentPage. The
 * scroll listener raises currentPage and calls refresh after a delay. Each reply appends rows,
 * adds or removes the adapter's loading footer and sets isLastPage, while resetCount lets replies
 * from an earlier load be ignored. The branch chooser fetches all branches on first tap and opens
 * a dialog, and picking one reloads the list from page 1.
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
import com.pelvara.typ.activities.JobDetailsActivity
import com.pelvara.typ.adapters.JobsAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.BranchModel
import com.pelvara.typ.models.JobsModel
import com.pelvara.typ.utils.Utility
import com.pelvara.typ.views.PaginationScrollListener

import java.util.Calendar

import kotlinx.android.synthetic.main.dialog_title.view.*
import kotlinx.android.synthetic.main.fragment_active_jobs.view.*

import org.json.JSONObject

class ActiveJobsFragment : Fragment(), OnItemClickListener {
    companion object {
        private const val PAGE_START = 1
    }

    var isLoading = false
    var isLastPage = false
    private lateinit var jobsAdapter: JobsAdapter
    private var jobsModels: ArrayList<JobsModel> = ArrayList()
    /**
     * Holds the first page's Totalrecords, a record count rather than a page count, and stays 0
     * until that reply arrives.
     */
    var TOTAL_PAGES = 0
    /**
     * Page numbers start at 1; the first page also decides whether the total is read and which
     * form of the POST call is used.
     */
    var currentPage = PAGE_START
    /**
     * Sent as pageSize, so each later page adds at most this many rows.
     */
    private val LIMIT = 20
    var branchSelectedId = 0
    var branchNames: Array<String?> = arrayOf()
    var branchModels: ArrayList<BranchModel> = ArrayList()
    // Counts the fresh loads callApi starts; a reply or a due page of an earlier load is dropped.
    private var resetCount = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_active_jobs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        jobsAdapter = JobsAdapter(requireActivity(), jobsModels, this)
        val layoutManager = LinearLayoutManager(context)
        view.recyclerView.layoutManager = layoutManager
        view.recyclerView.adapter = jobsAdapter
        view.recyclerView.addOnScrollListener(object :
            PaginationScrollListener(layoutManager) {
            // The listener reads the fragment's live paging flags, so changes made in callApi and
            // the callbacks take effect on the next scroll.
            override fun getTotalPageCount() = TOTAL_PAGES

            override fun isLastPage() = this@ActiveJobsFragment.isLastPage

            override fun isLoading() = this@ActiveJobsFragment.isLoading

            // isLoading is raised here and cleared when the page's reply comes, success or failure.
            override fun loadMoreItems() {
                this@ActiveJobsFragment.isLoading = true
                this@ActiveJobsFragment.isLastPage = false
                currentPage++
                // Skipped if the list was reloaded or the screen left during the delay.
                val reset = resetCount
                Handler().postDelayed({ if (this@ActiveJobsFragment.view != null && reset == resetCount) refresh() }, 1000)
            }
        })

        view.rlSelectBranch.setOnClickListener { onClickBranch() }
        // The list starts on the logged-in user's own branch until another is picked in the
        // dialog.
        branchSelectedId = LoginHelper.getInstance().userData.branchId
        view.tvSelectBranch.text = LoginHelper.getInstance().userData.branchName

        view.swipeToRefresh.setOnRefreshListener {
            // The swipe spinner is hidden at once, and the reload then runs as a normal fresh
            // load.
            requireView().swipeToRefresh.isRefreshing = false
            callApi()
        }

    }

    override fun onResume() {
        super.onResume()
        // Every return to the screen reloads from page 1 and bumps resetCount, so a reply still in
        // flight from before is ignored.
        callApi()
    }

    /**
     * Chooses between the empty-state text and the list by the rows held, so it must run after
     * jobsModels is updated.
     */
    private fun setList() {
        if (jobsModels.size > 0) {
            requireView().tvNoDataFound.visibility = View.GONE
            requireView().recyclerView.visibility = View.VISIBLE
        } else {
            requireView().tvNoDataFound.visibility = View.VISIBLE
            requireView().recyclerView.visibility = View.GONE
        }
    }

    private fun callApi() {
        jobsModels.clear()
        // The adapter is told at once so old rows vanish before the new first page arrives.
        jobsAdapter.notifyDataSetChanged()
        resetCount++
        isLoading = false
        isLastPage = false
        TOTAL_PAGES = 0
        currentPage = PAGE_START
        refresh()
    }

    fun refresh() {
        // The empty-state text is hidden while a page loads; setList brings it back if the reply
        // leaves no rows.
        requireView().tvNoDataFound.visibility = View.GONE
        val bodyParam = HashMap<String, Any>()
        bodyParam["branchId"] = branchSelectedId
        // The date is today's, computed on each request, in yyyy-MM-dd form.
        bodyParam["jobDate"] = DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        bodyParam["pageNumber"] = currentPage
        bodyParam["pageSize"] = LIMIT
        // Captured so the callbacks can tell whether callApi started a newer load after this
        // request went out.
        val reset = resetCount

        val callBack = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (view == null || reset != resetCount) return
                try {
                    isLoading = false;
                    val obj = JSONObject(response)
                    if (obj.has("data")) {
                        val jsObject = obj.getJSONObject("data")
                        val jobsArray = jsObject.getJSONArray("JobResult")

                        // The footer is taken off before rows are appended so it stays last; it is
                        // added back below if more rows remain.
                        jobsAdapter.removeLoadingFooter()
                        val len = jobsArray.length()
                        var i = 0
                        while (i < len) {
                            val `object` = jobsArray.getJSONObject(i)

                            val jobsModel = JobsModel(
                                jobId = `object`.getInt("jobId"),
                                memberId = `object`.getString("memberId"),
                                branchId = `object`.getString("branchId"),
                                jobTitle = `object`.getString("jobTitle"),
                                description = `object`.getString("description"),
                                mobileNo = `object`.getString("mobileNo"),
                                email = `object`.getString("email"),
                                startDateTime = `object`.getString("startDateTime"),
                                endDateTime = `object`.getString("endDateTime"),
                                isActive = `object`.getBoolean("isActive")
                            )
                            jobsModels.add(jobsModel)
                            i++
                        }

                        // The total is read only from the first page, and later pages keep it.
                        if (currentPage == PAGE_START) TOTAL_PAGES = jsObject.getInt("Totalrecords")

                        // For example, with Totalrecords 45: page 1 holds 20, 45 > 20, so the
                        // footer is added; page 2 holds 40 and gets the footer; page 3 holds 45,
                        // which is not below 45, so isLastPage is set.
                        if (TOTAL_PAGES > jobsModels.size) {
                            if (currentPage <= TOTAL_PAGES) jobsAdapter.addLoadingFooter() else {
                                isLastPage = true
                                jobsAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            jobsAdapter.removeLoadingFooter()
                        }
                    }
                    jobsAdapter.notifyDataSetChanged()
                    setList()
                } catch (e: Exception) {
                    // A parse error is only logged; isLoading was already cleared at the top of
                    // the try, so scrolling can ask again.
                    LogHelper.e("error",e.message!!)
                }
            }

            override fun onFailure(errorMessage: String) {
                if (view == null || reset != resetCount) return
                // A failed later page is undone, so the next scroll asks for the same page again.
                isLoading = false
                if (currentPage > PAGE_START) currentPage--
                jobsAdapter.removeLoadingFooter()
                setList()
            }
        }

        // The two calls differ only by the extra false passed for pages after the first.
        if (currentPage == PAGE_START) {
            ApiCallingHelper().callPostApi(context, "Job/getJobByBranchId", bodyParam, callBack)
        } else {
            ApiCallingHelper().callPostApi(context, "Job/getJobByBranchId", bodyParam, callBack, false)
        }
    }

    override fun onItemClick(position: Int) {
        val intent = Intent(context, JobDetailsActivity::class.java)
        // The extra keyed jobId carries the whole JobsModel of the tapped row, not just its id.
        intent.putExtra("jobId", jobsModels[position])
        Utility.callActivity(context, intent)
    }

    /**
     * The branch list is fetched on click while none is held; when a non-empty list arrives, this
     * method is called again and opens the dialog.
     */
    private fun onClickBranch() {
        if (branchModels.size > 0) {
            val builder = AlertDialog.Builder(requireActivity())

            // which indexes branchModels directly because branchNames was filled in the same order
            // from the same reply.
            builder.setItems(branchNames) { _, which ->
                branchSelectedId = branchModels[which].id
                requireView().tvSelectBranch.text = branchModels[which].name
                callApi()
            }
            val view = layoutInflater.inflate(R.layout.dialog_title, null)
            view.tvTitle.setText(R.string.str_select_branch_name)
            builder.setCustomTitle(view)
            val dialog = builder.create()
            dialog.show()
        } else {
            callGetBranchList()
        }
    }

    private fun callGetBranchList() {
        // Both are replaced before the fetch, so a repeated tap never appends to an old list, and
        // a failed fetch leaves branchModels empty so the next tap fetches again.
        branchNames = arrayOf("")
        branchModels = java.util.ArrayList()

        val callBack = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                if (view == null) return
                val jObject = JSONObject(response)
                val branchArray = jObject.getJSONArray("data")

                // Sized to the reply so that each name's index lines up with its BranchModel.
                branchNames = arrayOfNulls(branchArray.length())

                val len = branchArray.length()
                for (i in 0 until len) {
                    val branchJson = branchArray.getJSONObject(i)

                    branchNames[i] = branchJson.getString("branchName")

                    branchModels.add(BranchModel(
                        id = JsonHelper.getInt(branchJson, "branchId"),
                        name = JsonHelper.getString(branchJson, "branchName"),
                        status = JsonHelper.getString(branchJson, "status")
                    ))
                }
                // Only a non-empty list opens the dialog; an empty one would make onClickBranch
                // fetch again without end.
                if (branchModels.size > 0) onClickBranch()
            }

            override fun onFailure(errorMessage: String) {
                // Nothing is retried here; the error text is shown and the user must tap again.
                ToastHelper.displayInfo(errorMessage)
            }
        }
        ApiCallingHelper().callGetApi(context, "Branch/getAllBranch", callBack)
    }
}

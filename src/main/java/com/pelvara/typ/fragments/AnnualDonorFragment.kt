/*
 * Shows a paged list of donor names for one branch and one financial year, loaded from the server
 * 20 records at a time. When the view is created, the branch defaults to the logged-in user's
 * branch and the year list is fetched; on that first load the first year is picked on its own,
 * which starts callApi. callApi clears the list and paging state, bumps resetCount, and asks for
 * page 1 through refresh. Each response appends names, reads the total from page 1, and adds or
 * removes the adapter's loading footer. Scrolling near the end asks for the next page after a
 * one-second delay, while picking a branch or year, or swiping to refresh, starts again from page
 * 1.
 */
package com.pelvara.typ.fragments

import android.content.DialogInterface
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
import com.pelvara.typ.adapters.AnnualDonorTempAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.AnnualDonorListModel
import com.pelvara.typ.models.BranchModel
import com.pelvara.typ.views.PaginationScrollListener
import org.json.JSONObject

class AnnualDonorFragment : Fragment(), OnItemClickListener {
    private lateinit var annualDonorAdapter: AnnualDonorTempAdapter
    /**
     * Sent as branchId. It starts as the user's branch and changes only through the branch dialog.
     */
    var branchSelectedId = 0
    /**
     * Sent as financialYearId. It stays 0 until a year is picked, either on its own after the year
     * list loads or from the dialog.
     */
    private var yearSelectedId = 0
    /**
     * The adapter was built with this list. The fragment clears it or appends to it in place, then
     * calls notifyDataSetChanged.
     */
    private val annualDonorModels: MutableList<AnnualDonorListModel> = arrayListOf()
    private var isLoading = false
    private var isLastPage = false
    /**
     * Holds the page-1 "Totalrecords" value and is compared with the number of loaded names. It is
     * 0 until page 1 arrives.
     */
    private var TOTAL_PAGES = 0
    /**
     * One-based page number sent as pageNumber. The scroll listener raises it before asking, and a
     * failed later page lowers it again.
     */
    private var currentPage = PAGE_START
    /**
     * Sent as pageSize.
     */
    private val LIMIT = 20
    // Counts the resets of the list, so a page asked for before a reset is not added to the new
    // list.
    private var resetCount = 0

    /**
     * Kept in step with branchModels, so the item tapped at index i in the dialog maps to
     * branchModels[i].
     */
    var branchNames: Array<String> = arrayOf()
    var branchModels = ArrayList<BranchModel>()

    /**
     * Kept in step with yearModels. Each year is stored as a BranchModel whose name is startYear
     * and whose status is endYear.
     */
    var yearNames: Array<String> = arrayOf()
    var yearModels = ArrayList<BranchModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_annual_donor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment itself is passed as the adapter's item click listener.
        annualDonorAdapter = AnnualDonorTempAdapter(requireActivity(),annualDonorModels, this)
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).also {
            it.layoutManager = layoutManager
            it.adapter = annualDonorAdapter
        }

        // PaginationScrollListener asks isLoading and isLastPage before it calls loadMoreItems, so
        // those two flags gate every later page.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(layoutManager) {
            override fun loadMoreItems() {
                // isLoading stays true until the response clears it, so the scroll listener does
                // not ask for the same page twice; a failed page clears it and gives its page back.
                isLoading = true
                isLastPage = false
                currentPage += 1
                // Nothing is asked for once the view is gone, or after a reset within the delay,
                // which has already asked for page 1 of the new list.
                val reset = resetCount
                // The delayed request runs on the looper of the thread that created this Handler,
                // which here is the thread handling scroll callbacks.
                val handler = Handler()
                handler.postDelayed({
                    if (this@AnnualDonorFragment.view != null && reset == resetCount) refresh()
                }, 1000)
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
        requireView().findViewById<RelativeLayout>(R.id.rlSelectBranch).setOnClickListener {
            onClickBranch()
        }
        // The first list is not loaded here; it waits for the year list to arrive.
        branchSelectedId = LoginHelper.getInstance().getUserData().branchId
        requireView().findViewById<TextView>(R.id.tvSelectBranch).setText(LoginHelper.getInstance().getUserData().branchName)

        requireView().findViewById<RelativeLayout>(R.id.rlSelectYear).setOnClickListener {
            onClickYear()
        }
        // The spinner is hidden at once, and the list is rebuilt from page 1 with the current
        // branch and year.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
            callApi()
        }
        // On first entry yearModels is empty, so this fetches the years instead of showing the
        // dialog, and that fetch picks the first year.
        onClickYear()
    }

    private fun callFinancialYear() {
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callGetApi(
            context,
            "Donor/getAllFinancialYear",
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {

                }

                override fun onFailure(errorMessage: String) {

                }
            })
    }

    private fun setList() {
        // Decides between the empty-state text and the list, using only whether any names are
        // loaded.
        if (annualDonorModels.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * Starts the list over. Bumping resetCount makes refresh callbacks and delayed page requests
     * that were already in flight drop their results.
     */
    private fun callApi() {
        annualDonorModels.clear()
        annualDonorAdapter.notifyDataSetChanged()
        isLoading = false;
        isLastPage = false;
        TOTAL_PAGES = 0;
        currentPage = PAGE_START;
        resetCount++
        refresh()
    }

    /**
     * Builds the request from the current branch, year and page at the moment of the call. Later
     * pages rely on currentPage having been raised before this runs.
     */
    private fun refresh() {
        requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility = View.GONE
        val map: HashMap<String, Any> = HashMap()
        map["branchId"] = branchSelectedId
        map["financialYearId"] = yearSelectedId
        map["pageNumber"] = currentPage
        map["pageSize"] = LIMIT
        // Captured so each callback can tell whether callApi ran while this request was in flight.
        val reset = resetCount
        val apiCallingInterface = (object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // A page that comes after the view is gone, or after a reset of the list, is
                // dropped.
                if (view == null || reset != resetCount) return
                try {
                    // Cleared before parsing, so a malformed response still lets the next scroll
                    // ask again.
                    isLoading = false;
                    val jsonObject = JSONObject(response)
                    if (jsonObject.has("data")) {
                        val dataObject = jsonObject.getJSONObject("data")
                        val data = dataObject.getJSONArray("donorResult")
                        // The footer is taken off before the new names are appended, then put back
                        // below them if more pages remain.
                        annualDonorAdapter.removeLoadingFooter()
                        for (i in 0 until data.length()) {
                            val donor = data.getJSONObject(i)
                            val annualDonorListModel =
                                AnnualDonorListModel(
                                    donor.getString("donorName"),
                                    ""
                                )
                            annualDonorModels.add(annualDonorListModel)
                        }
                        // Worked example with Totalrecords 45 and pages of 20. Page 1 leaves 20
                        // names; 45 > 20 and 1 <= 45, so the footer is added. Page 2 leaves 40
                        // names and adds the footer again. Page 3 leaves 45 names; 45 > 45 is
                        // false, so isLastPage is set and no more pages are asked for.
                        if (currentPage == PAGE_START) TOTAL_PAGES =
                            dataObject.getInt("Totalrecords")
                        if (TOTAL_PAGES > annualDonorModels.size) {
                            if (currentPage <= TOTAL_PAGES) {
                                annualDonorAdapter.addLoadingFooter()
                            } else {
                                isLastPage = true
                                annualDonorAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            annualDonorAdapter.removeLoadingFooter()
                        }
                    }
                    // Runs even when the response has no "data" key; setList then shows the empty
                    // text if nothing has been loaded.
                    annualDonorAdapter.notifyDataSetChanged()
                    setList()
                } catch (e: Exception) {
                    // A failed parse leaves the names already added in the list but skips the
                    // footer update and setList.
                    LogHelper.e("error", e.message!!)
                }
            }

            // When page 1 fails, the paging state stays as callApi set it, and setList shows the
            // empty text.
            override fun onFailure(errorMessage: String) {
                if (view == null || reset != resetCount) return
                // A failed later page gives back its page number and its footer, so the next
                // scroll asks for it again.
                if (currentPage != PAGE_START) {
                    isLoading = false
                    currentPage -= 1
                    annualDonorAdapter.removeLoadingFooter()
                }
                setList()
            }
        })
        // The only difference between the two calls is the extra false argument passed for pages
        // after the first.
        if (currentPage == PAGE_START) {
            val apiCallingHelper = ApiCallingHelper()
            apiCallingHelper.callPostApi(
                context,
                "Donor/getDonorbyBranchAndYear",
                map,
                apiCallingInterface
            )
        } else {
            val apiCallingHelper = ApiCallingHelper()
            apiCallingHelper.callPostApi(
                context,
                "Donor/getDonorbyBranchAndYear",
                map,
                apiCallingInterface,
                false
            )
        }
    }

    override fun onItemClick(position: Int) {
    }

    /**
     * The dialog items come from branchNames in order, so the picked index also selects the
     * matching branchModels entry.
     */
    private fun onClickBranch() {
        // Branches are fetched the first time the picker is tapped; when the fetch brings some it
        // calls back here to show the dialog.
        if (branchModels.size > 0) {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setItems(branchNames) { _: DialogInterface?, selectedIndex: Int ->
                branchSelectedId = branchModels[selectedIndex].id
                requireView().findViewById<TextView>(R.id.tvSelectBranch).text =
                    branchModels[selectedIndex].name
                // Changing the branch keeps the chosen year and reloads from page 1.
                callApi()
            }
            val inflater = layoutInflater
            // Inflated with no parent because the builder attaches it as the dialog's title.
            val dialogLayout: View = inflater.inflate(R.layout.dialog_title, null)
            val title = dialogLayout.findViewById<TextView>(R.id.tvTitle)
            title.setText(R.string.str_select_branch_name)
            builder.setCustomTitle(dialogLayout)
            builder.create().show()
        } else {
            callGetBranchList()
        }
    }

    private fun callGetBranchList() {
        // Emptied before the request, so a tap that comes before the response fetches again
        // instead of showing a partial list.
        branchNames = arrayOf("")
        branchModels = ArrayList()
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callGetApi(
            context,
            "Branch/getAllBranch",
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObject = JSONObject(response)
                    val array = jsonObject.getJSONArray("data")
                    // Resized to the response length so every index matches an entry in
                    // branchModels.
                    branchNames = Array(array.length()) { "" }
                    for (i in 0 until array.length()) {
                        val branchJson = array.getJSONObject(i)
                        branchNames[i] = branchJson.getString("branchName")
                        val branchModel: BranchModel = BranchModel(
                            JsonHelper.getInt(branchJson, "branchId"),
                            JsonHelper.getString(branchJson, "branchName"),
                            JsonHelper.getString(branchJson, "status")
                        )
                        branchModels.add(branchModel)
                    }
                    // This runs after branchModels has been filled; if the response had no
                    // branches, no dialog is shown and the next tap fetches again.
                    if (branchModels.size > 0) onClickBranch()
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * Same flow as onClickBranch, but for financial years. It is also called from callGetYearList
     * once the years arrive after a tap.
     */
    private fun onClickYear() {
        if (yearModels.size > 0) {
            val builder = AlertDialog.Builder(requireActivity())
            builder.setItems(yearNames) { _: DialogInterface?, selectedIndex: Int ->
                yearSelectedId = yearModels[selectedIndex].id
                requireView().findViewById<TextView>(R.id.tvSelectYear).text =
                    yearModels[selectedIndex].name + " - " + yearModels[selectedIndex].status
                // Changing the year keeps the chosen branch and reloads from page 1.
                callApi()
            }
            val inflater = layoutInflater
            val dialogLayout: View = inflater.inflate(R.layout.dialog_title, null)
            val title = dialogLayout.findViewById<TextView>(R.id.tvTitle)
            title.setText(R.string.str_select_year)
            builder.setCustomTitle(dialogLayout)
            builder.create().show()
        } else {
            callGetYearList()
        }
    }

    private fun callGetYearList() {
        // Cleared before the request, like the branch list, so the years are fetched whole again.
        yearNames = arrayOf("")
        yearModels = ArrayList()
        val apiCallingHelper = ApiCallingHelper()
        apiCallingHelper.callGetApi(
            context,
            "Donor/getAllFinancialYear",
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObject = JSONObject(response)
                    val array = jsonObject.getJSONArray("data")
                    yearNames = Array(array.length()) { "" }
                    for (i in 0 until array.length()) {
                        val yearJson = array.getJSONObject(i)
                        // The dialog label for each year is its start year and end year joined by
                        // " - ".
                        yearNames[i] =
                            JsonHelper.getString(yearJson, "startYear") + " - " + JsonHelper.getString(
                                yearJson,
                                "endYear"
                            )

                        val yearModel: BranchModel = BranchModel(
                            JsonHelper.getInt(yearJson, "financialYearId"),
                            JsonHelper.getString(yearJson, "startYear"),
                            JsonHelper.getString(
                                yearJson,
                                "endYear"
                            )
                        )
                        yearModels.add(yearModel)
                    }
                    // An empty year label means no year has been picked yet, which is the call
                    // made from onViewCreated. Otherwise the fetch came from a tap, so the dialog
                    // is shown.
                    if (requireView().findViewById<TextView>(R.id.tvSelectYear)
                            .getText()
                            .toString().isEmpty()
                    ) {
                        if (yearModels.size > 0) {
                            // Index 0 of the response becomes the default year, and its label uses
                            // yearNames[0].
                            yearSelectedId = yearModels[0].id
                            requireView().findViewById<TextView>(R.id.tvSelectYear).text =
                                yearNames[0]
                            callApi()
                        } else {
                            // With no years there is nothing to load, so the list is shown in its
                            // empty state.
                            setList()
                        }
                    } else {
                        // yearModels is filled by now, so this shows the dialog rather than
                        // fetching again.
                        onClickYear()
                    }
                }

                override fun onFailure(errorMessage: String) {
                    // The year lists stay empty after a failure, so the next tap on the year
                    // picker tries the fetch again.
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    companion object {
        /**
         * Page numbers start at 1. This value also marks the first request, which sets the total
         * and uses the plain call.
         */
        private const val PAGE_START = 1
    }
}

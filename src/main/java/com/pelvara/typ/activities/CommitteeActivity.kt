/*
 * Shows a paged list of committee members for one branch and one year span, with a rotating ad
 * banner above it. Picking a branch clears the years and members and fetches that branch's year
 * spans. While the year label is empty, the first span is chosen and callApi resets paging and
 * asks for page 1. Scrolling advances currentPage, and refresh runs after a delay and appends each
 * reply to committeeModels. resetCount stamps each request so that replies for a list that has
 * since been reset are dropped. The ad runnable reposts itself on handler between onResume and
 * onPause.
 */
package com.pelvara.typ.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.adapters.CommitteeAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnCommitteeItemClickListener
import com.pelvara.typ.models.BranchModel
import com.pelvara.typ.models.CommitteeModel
import com.pelvara.typ.utils.Utility
import com.pelvara.typ.views.PaginationScrollListener

import kotlinx.android.synthetic.main.activity_committee.*
import kotlinx.android.synthetic.main.dialog_title.view.*

import org.json.JSONObject

/**
 * Also the adapter's click listener: the positions it receives index committeeModels, the list
 * handed to the adapter in onCreate.
 */
class CommitteeActivity : AppCompatActivity(), OnCommitteeItemClickListener {

    private lateinit var committeeAdapter: CommitteeAdapter
    /**
     * Set when the scroll listener schedules a later page and read back through isLoading(). It is
     * cleared by any reply to a current request and by a failed later page.
     */
    var isLoading: Boolean = false
    /**
     * Becomes true once the loaded member count reaches TOTAL_PAGES, and is reset to false by
     * callApi and by each loadMoreItems.
     */
    var isLastPage: Boolean = false
    /**
     * Holds the Totalrecords value from the page 1 reply. It is compared with both the number of
     * loaded members and currentPage, and it is zero until page 1 arrives.
     */
    var TOTAL_PAGES: Int = 0
    /**
     * Incremented before a later page is fetched and decremented if that fetch fails, so it always
     * names the page the next request asks for.
     */
    var currentPage = PAGE_START
    /**
     * Sent as pageSize, so each later page is expected to add up to 20 members.
     */
    private val LIMIT = 20

    private val committeeModels = ArrayList<CommitteeModel>()
    /**
     * Starts as the logged-in user's branch and is replaced by a pick in the branch dialog. It is
     * sent with both the year request and the member request.
     */
    var branchSelectedId = 0
    /**
     * branchNames and branchModels run in parallel by index, so the dialog's which argument picks
     * the matching model.
     */
    var branchNames = arrayOf<String>()
    var branchModels = ArrayList<BranchModel>()
    /**
     * The year spans reuse BranchModel: id holds committeeId, name holds startYear and status
     * holds endYear.
     */
    private var yearNames = arrayOf<String>()
    private var yearModels = ArrayList<BranchModel>()
    /**
     * Both are empty until a year span is chosen and are sent unchanged with every member page.
     */
    private var startYearSelected = ""
    private var endYearSelected = ""
    // Counts the resets of the list, so a page asked for before a reset is not added to the new
    // list.
    private var resetCount = 0
    /**
     * Replaced in startTimer; onPause removes the runnable from whichever handler is current.
     */
    var handler = Handler()

    companion object {
        private const val PAGE_START = 1
    }

    /**
     * Each tick shows the ad at currentPosition, advances the position and reposts itself after
     * adTimerSecond.
     */
    private val changeImage = object : Runnable {
        override fun run() {
            // The index wraps before it is read. With 3 ads, a position of 3 becomes 0, so indexes
            // stay in 0..2.
            if (ApplicationLoader.getInstance().currentPosition == ApplicationLoader.getInstance().advertisementListModels.size)
                ApplicationLoader.getInstance().currentPosition = 0

            // Disk and memory caching are both skipped, so each tick loads the image again, with a
            // half-size thumbnail shown first.
            Glide.with(this@CommitteeActivity).load(
                ApplicationLoader.getInstance().advertisementListModels[ApplicationLoader.getInstance().currentPosition].imageUrl
            ).thumbnail(0.5f).apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            ).into(ivAdImage)

            // The click listener is set again on every tick so that it refers to the ad on screen.
            ivAdImage.setOnClickListener {
                // The position has already been advanced, so the shown ad is the previous one
                var pos = ApplicationLoader.getInstance().currentPosition
                // Position 0 means the wrap just happened, so the shown ad is the last one: index
                // 2 when there are 3 ads.
                if (pos == 0)
                    pos = ApplicationLoader.getInstance().advertisementListModels.size - 1
                else
                    pos--

                if (ApplicationLoader.getInstance().advertisementListModels[pos].clickUrl.isNotEmpty()) {
                    val url: String =
                        if (!ApplicationLoader.getInstance().advertisementListModels[pos].clickUrl.contains(
                                "http"
                            )
                        ) {
                            "http://" + ApplicationLoader.getInstance().advertisementListModels[pos].clickUrl
                        } else {
                            ApplicationLoader.getInstance().advertisementListModels[pos].clickUrl
                        }
                    Utility.showUrlInBrowser(this@CommitteeActivity, url)
                }
            }

            // Advanced after the image is shown so that the next tick moves to the following ad.
            ApplicationLoader.getInstance().currentPosition++

            handler.postDelayed(this, LoginHelper.getInstance().userData.adTimerSecond)
        }
    }

    /**
     * onClickYear with no years cached fetches the user's branch years. Because the year label
     * starts empty, that reply picks the first span and loads page 1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_committee)

        tvTitle.text = resources.getString(R.string.str_committee)
        llRight.visibility = View.INVISIBLE
        llLeft.setOnClickListener { onBackPressed() }

        committeeAdapter = CommitteeAdapter(this, committeeModels, this)
        val linearLayoutManager = LinearLayoutManager(this)

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = committeeAdapter
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun loadMoreItems() {
                // isLoading is set before the delayed fetch so the scroll listener does not
                // request the same page again while it waits. The response clears the flag.
                this@CommitteeActivity.isLoading = true
                // A new page may follow, so isLastPage is cleared until its reply decides again.
                this@CommitteeActivity.isLastPage = false

                // refresh reads currentPage only when it runs, so this increment must come before
                // it.
                currentPage++

                // A reset within the delay has already asked for page 1 of the new list.
                val reset = resetCount
                Handler().postDelayed({ if (reset == resetCount) refresh() }, 1000)
            }

            // The listener gets the Totalrecords count here, not a page count.
            override fun getTotalPageCount() = TOTAL_PAGES

            override fun isLastPage() = this@CommitteeActivity.isLastPage

            override fun isLoading() = this@CommitteeActivity.isLoading
        })

        rlSelectBranch.setOnClickListener { onClickBranch() }
        branchSelectedId = LoginHelper.getInstance().userData.branchId
        tvSelectBranch.text = LoginHelper.getInstance().userData.branchName

        rlSelectYear.setOnClickListener { onClickYear() }
        // An empty label tells callGetYearList's reply to choose the first span itself instead of
        // opening the picker.
        tvSelectYear.text = ""
        onClickYear()

        swipeToRefresh.setOnRefreshListener {
            // The spinner is hidden at once. callApi then restarts from page 1 with the current
            // branch and year.
            swipeToRefresh.isRefreshing = false
            callApi()
        }
    }

    /**
     * Shows the no-data label only when committeeModels is empty, whatever a request returned.
     */
    private fun setList() {
        if (committeeModels.isEmpty()) {
            tvNoDataFound.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            tvNoDataFound.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * A full reset. Incrementing resetCount discards replies still pending and delayed fetches
     * scheduled before it.
     */
    private fun callApi() {
        committeeModels.clear()
        committeeAdapter.notifyDataSetChanged()
        isLoading = false
        isLastPage = false
        TOTAL_PAGES = 0
        currentPage = PAGE_START
        resetCount++

        refresh()
    }

    /**
     * Builds the request from the fields as they are when it runs, so a branch or year change
     * between scheduling and running applies to this request.
     */
    fun refresh() {
        tvNoDataFound.visibility = View.GONE

        val request = HashMap<String, Any>()
        request["branchId"] = branchSelectedId
        request["startYear"] = startYearSelected
        request["endYear"] = endYearSelected
        request["pageNumber"] = currentPage
        request["pageSize"] = LIMIT

        val reset = resetCount
        val apiCallback = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // A page of the list as it was before a reset is dropped.
                if (reset != resetCount) return
                try {
                    isLoading = false

                    val jObj = JSONObject(response)
                    // A reply without "data" adds nothing. It still clears isLoading, notifies the
                    // adapter and updates the empty view.
                    if (jObj.has("data")) {
                        val jObjData = jObj.getJSONObject("data")
                        val jsonArray = jObjData.getJSONArray("SearchMemberResult")

                        // The footer is taken off before members are added and put back below them
                        // only if more remain.
                        committeeAdapter.removeLoadingFooter()

                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)

                            val designationType = jsonObject.getString("designationType")
                            // Joins the first, middle and last names with single spaces. A missing
                            // key throws and ends this page in the catch.
                            val name =
                                "${jsonObject.getString("fname")} ${jsonObject.getString("mname")} ${jsonObject.getString(
                                    "lname"
                                )}"
                            val mobileNo = jsonObject.getString("mobileNo")
                            val profilePicPath = jsonObject.getString("profilePicPath")

                            val member = CommitteeModel(
                                designationType,
                                name,
                                mobileNo,
                                profilePicPath
                            )
                            committeeModels.add(member)
                        }

                        // Totalrecords is read from page 1 only; later pages keep that count.
                        if (currentPage == PAGE_START)
                            TOTAL_PAGES = jObjData.getInt("Totalrecords")

                        // With Totalrecords 45: pages 1 and 2 leave 20 and 40 members, both below
                        // 45, so the footer stays. Page 3 brings the count to 45, which sets
                        // isLastPage.
                        if (TOTAL_PAGES > committeeModels.size) {
                            if (currentPage <= TOTAL_PAGES)
                                committeeAdapter.addLoadingFooter()
                            else {
                                isLastPage = true
                                committeeAdapter.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            committeeAdapter.removeLoadingFooter()
                        }
                    }

                    committeeAdapter.notifyDataSetChanged()
                    setList()
                } catch (ex: Exception) {
                    // A parse error is only logged. isLoading was already cleared at the top of
                    // the try.
                    LogHelper.e("error", ex.message!!)
                }
            }

            override fun onFailure(errorMessage: String) {
                if (reset != resetCount) return
                // A failed later page gives back its page number and its footer, so the next
                // scroll asks for it again.
                if (currentPage != PAGE_START) {
                    isLoading = false
                    currentPage--
                    committeeAdapter.removeLoadingFooter()
                }
                // A failed page 1 leaves an empty list, which shows the no-data label.
                setList()
            }
        }

        // Later pages pass false as the last argument; page 1 uses the helper's default for it.
        if (currentPage != PAGE_START)
            ApiCallingHelper().callPostApi(
                this,
                "CommitteeMember/getCommitteeMembersBybranchIdandyear",
                request,
                apiCallback,
                false
            )
        else
            ApiCallingHelper().callPostApi(
                this,
                "CommitteeMember/getCommitteeMembersBybranchIdandyear",
                request,
                apiCallback
            )
    }

    /**
     * Ignores members with no number. Otherwise it offers a chooser of SMS apps with the number
     * filled in, and shows a toast if starting it throws.
     */
    override fun onSmsItemClick(position: Int) {
        if (committeeModels[position].mobileNo.isEmpty())
            return

        try {
            val smsIntent = Intent(Intent.ACTION_VIEW)
            smsIntent.data = Uri.parse("smsto:")
            smsIntent.putExtra("address", committeeModels[position].mobileNo)
            smsIntent.putExtra("sms_body", "")
            startActivity(Intent.createChooser(smsIntent, "Send sms via:"))
        } catch (e: Exception) {
            ToastHelper.displayInfo("SMS Failed to Send, Please try again")
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number entered; the user places the call.
     */
    override fun onCallItemClick(position: Int) {
        if (committeeModels[position].mobileNo.isEmpty())
            return

        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + committeeModels[position].mobileNo)
        startActivity(intent)
    }

    /**
     * Shows the cached branches. With none cached, it fetches them, and that reply calls back here
     * to show the dialog.
     */
    private fun onClickBranch() {
        if (branchModels.size > 0) {
            val builder = AlertDialog.Builder(this@CommitteeActivity)
            builder.setItems(branchNames) { _, which ->
                branchSelectedId = branchModels[which].id
                tvSelectBranch.text = branchModels[which].name

                // A new branch makes the cached years and the listed members invalid. With the
                // year label cleared, the fetch of that branch's years picks its first year and
                // loads its members.
                tvSelectYear.text = ""
                yearModels.clear()
                yearNames = arrayOf()
                committeeModels.clear()
                committeeAdapter.notifyDataSetChanged()

                callGetYearList()
            }

            val inflater = layoutInflater
            val dialogLayout = inflater.inflate(R.layout.dialog_title, null)
            dialogLayout.tvTitle.setText(R.string.str_select_branch_name)
            builder.setCustomTitle(dialogLayout)
            builder.create().show()
        } else {
            callGetBranchList()
        }
    }

    private fun callGetBranchList() {
        // Cleared before the request so that a tap during loading does not show old branches.
        branchNames = arrayOf("")
        branchModels = ArrayList()

        ApiCallingHelper().callGetApi(this, "Branch/getAllBranch", object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val jObj = JSONObject(response)
                val jsonArray = jObj.getJSONArray("data")

                // Resized to the reply so that names line up with branchModels by index.
                branchNames = Array(jsonArray.length()) { "" }
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)

                    branchNames[i] = jsonObject.getString("branchName")

                    branchModels.add(
                        BranchModel(
                            JsonHelper.getInt(jsonObject, "branchId"),
                            JsonHelper.getString(jsonObject, "branchName"),
                            JsonHelper.getString(jsonObject, "status")
                        )
                    )
                }

                // After loading, this reopens the picker. An empty result shows none; the next tap
                // fetches again.
                if (branchModels.size > 0) onClickBranch()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    /**
     * The dialog cannot be dismissed, so a span must be picked. Each pick reloads page 1 for the
     * chosen span.
     */
    private fun onClickYear() {
        if (yearModels.size > 0) {
            val builder = AlertDialog.Builder(this@CommitteeActivity)
            builder.setItems(yearNames) { _, which ->
                startYearSelected = yearModels[which].name
                endYearSelected = yearModels[which].status
                tvSelectYear.text = yearNames[which]

                callApi()
            }

            val inflater = layoutInflater
            val dialogLayout = inflater.inflate(R.layout.dialog_title, null)
            dialogLayout.tvTitle.setText(R.string.str_select_year)
            builder.setCustomTitle(dialogLayout)
            builder.setCancelable(false)
            builder.create().show()
        } else {
            callGetYearList()
        }
    }

    /**
     * The reply auto-selects the first span when the year label is empty, as at start or after a
     * branch pick. Otherwise it opens the picker.
     */
    private fun callGetYearList() {
        yearNames = arrayOf("")
        yearModels = ArrayList()

        val request = HashMap<String, Any>()
        request["branchId"] = branchSelectedId

        ApiCallingHelper().callPostApi(
            this,
            "Committee/getCommitteeBybranchId",
            request,
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jObj = JSONObject(response)
                    val jsonArray = jObj.getJSONArray("data")

                    yearNames = Array(jsonArray.length()) { "" }
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        yearNames[i] = JsonHelper.getString(
                            jsonObject,
                            "startYear"
                        ) + " - " + JsonHelper.getString(jsonObject, "endYear")

                        yearModels.add(
                            BranchModel(
                                JsonHelper.getInt(jsonObject, "committeeId"),
                                JsonHelper.getString(jsonObject, "startYear"),
                                JsonHelper.getString(jsonObject, "endYear")
                            )
                        )
                    }

                    // With no spans returned, setList shows no-data, since committeeModels was
                    // cleared by the branch pick or has been empty since start.
                    if (tvSelectYear.text.toString().isEmpty()) {
                        if (yearModels.size > 0) {
                            startYearSelected = yearModels[0].name
                            endYearSelected = yearModels[0].status
                            tvSelectYear.text = yearNames[0]

                            callApi()
                        } else {
                            setList()
                        }
                    } else {
                        onClickYear()
                    }
                }

                override fun onFailure(errorMessage: String) {
                    ToastHelper.displayInfo(errorMessage)
                }
            })
    }

    /**
     * Back, from the header button or the device, goes through Utility.killActivity.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    /**
     * Plain row clicks do nothing; only the SMS and call buttons act.
     */
    override fun onItemClick(position: Int) {

    }

    /**
     * The ad rotation starts only when ads exist; otherwise the banner is hidden.
     */
    override fun onResume() {
        super.onResume()

        if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
            ivAdImage.visibility = View.VISIBLE
            startTimer()
        } else {
            ivAdImage.visibility = View.GONE
        }
    }

    /**
     * A new Handler is created each time and the first image is posted at once.
     */
    fun startTimer() {
        handler = Handler()
        handler.postDelayed(changeImage, 0)
    }

    /**
     * Stops the rotation so that no tick runs while the screen is paused.
     */
    override fun onPause() {
        super.onPause()

        handler.removeCallbacks(changeImage)
    }
}

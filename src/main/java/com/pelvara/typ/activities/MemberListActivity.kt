/*
 * Lists members page by page from the Member/searchMember endpoint, with a branch picker, a filter
 * screen and a rotating advertisement banner. callApi resets the paging state and loads page 1;
 * the scroll listener's loadMoreItems advances currentPage and calls refresh, whose callback
 * appends results to memberListModels, which the adapter shares. The branch, filter and paging
 * fields form the shared query state, and each branch or filter change goes through callApi so
 * later pages never mix with an older query. The banner Runnable reposts itself on handler between
 * onResume and onPause, reading and advancing the ad index kept on ApplicationLoader.
 */
package com.pelvara.typ.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.adapters.MemberListAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnMemberItemClickListener
import com.pelvara.typ.models.BranchModel
import com.pelvara.typ.models.MemberListModel
import com.pelvara.typ.utils.Utility
import com.pelvara.typ.views.PaginationScrollListener
import org.json.JSONObject

/**
 * Acts as its own OnMemberItemClickListener, so the adapter's row, WhatsApp and call taps arrive
 * in the three on...Click methods below as positions into memberListModels.
 */
class MemberListActivity : AppCompatActivity(), OnMemberItemClickListener {

    private lateinit var memberListAdapter: MemberListAdapter
    /**
     * The same instance is handed to the adapter in onCreate, so it is only cleared or appended
     * to, never replaced, and each change needs a notifyDataSetChanged.
     */
    private var memberListModels: ArrayList<MemberListModel> = ArrayList()

    /**
     * Replaced on every startTimer; changeImage reposts through this field and onPause removes
     * from it, so both reach the latest Handler.
     */
    var handler = Handler()
    /**
     * Shows the ad at ApplicationLoader.currentPosition, then advances that index and reposts
     * itself after userData.adTimerSecond. The index lives on ApplicationLoader, so it keeps its
     * value while this activity is paused.
     */
    private var changeImage: Runnable = object : Runnable {
        override fun run() {
            // Wraps after the last ad: with 3 ads the index runs 0, 1, 2, then reaches 3 here and
            // is reset to 0.
            if (ApplicationLoader.getInstance().currentPosition == ApplicationLoader.getInstance().advertisementListModels!!.size) {
                ApplicationLoader.getInstance().currentPosition = 0
            }

            // Disk and memory caching are both off, so each turn reloads the image from its URL,
            // with a half-size thumbnail shown first.
            Glide.with(this@MemberListActivity).load(ApplicationLoader.getInstance().advertisementListModels!![ApplicationLoader.getInstance().currentPosition].imageUrl)
                .thumbnail(0.5f)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(findViewById<ImageView>(R.id.ivAdImage))
            // Reattached on each turn; it reads the index at click time rather than capturing the
            // ad being shown.
            findViewById<ImageView>(R.id.ivAdImage).setOnClickListener {
                // The position has already been advanced past the ad currently shown
                var pos = ApplicationLoader.getInstance().currentPosition
                // Steps back one to the ad on screen. Example with 3 ads showing index 2:
                // currentPosition is already 3, so pos is 2; a 0 maps to the last ad.
                pos = if (pos == 0) ApplicationLoader.getInstance().advertisementListModels!!.size - 1
                else pos - 1
                val url = ApplicationLoader.getInstance().advertisementListModels!![pos].clickUrl
                if (url.isNotEmpty()) {
                    Utility.showUrlInBrowser(
                            this@MemberListActivity,
                            if (!ApplicationLoader.getInstance().advertisementListModels!![pos].clickUrl!!.contains("http")) "http://$url" else url)
                }
            }

            // Advanced after the listener is set, which is why the click handler subtracts one.
            ApplicationLoader.getInstance().currentPosition = ApplicationLoader.getInstance().currentPosition + 1
            handler.postDelayed(this, LoginHelper.getInstance().userData.adTimerSecond)
        }
    }

    /**
     * Holds the Totalrecords value from page 1 and is compared against the loaded row count in
     * refresh; 0 until page 1 arrives.
     */
    var TOTAL_PAGES = 0
    /**
     * Page whose request is in flight or was last loaded; delayed calls and responses compare
     * their own page against it to detect a restarted query.
     */
    var currentPage = PAGE_START
    /**
     * Read by PaginationScrollListener to decide whether scrolling may trigger loadMoreItems;
     * callApi clears both flags.
     */
    var isLastPage = false
    var isLoading = false
    /**
     * Sent as pageSize on every request.
     */
    private val LIMIT = 20

    /**
     * Starts as the logged-in user's branch and changes through the branch dialog or the filter
     * screen's result.
     */
    private var branchSelectedId = 0
    private var branchName = ""
    /**
     * Filter values, where an empty string means not set. They go to the filter screen and are
     * read back in onActivityResult under the same keys.
     */
    private var name = ""
    private var bloodGroup = ""
    private var businessCategory = ""
    private var native = ""
    private var mobileNo = ""
    private var surname = ""
    private var area = ""
    /**
     * Non-empty marks that membership type as selected; refresh combines these two into the
     * memberType parameter.
     */
    private var typmember = ""
    private var kishoreMandal = ""
    /**
     * Parallel to branchModels: the dialog lists branchNames and maps the tapped index back into
     * branchModels.
     */
    var branchNames: Array<String> = arrayOf()
    var branchModels: ArrayList<BranchModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_list)

        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.str_member)
        findViewById<LinearLayout>(R.id.llRight).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.ic_action_filter)
        // Back goes through onBackPressed, which hands the finish to Utility.killActivity.
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener { onBackPressed() }
        // Opens the filter screen prefilled with the current query; its result comes back in
        // onActivityResult under request code 1000.
        findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            val intent = Intent(this, SearchMemberActivity::class.java)
            intent.putExtra("branchId", branchSelectedId)
            intent.putExtra("branchName", branchName)
            intent.putExtra("surname", surname)
            intent.putExtra("resArea", area)
            intent.putExtra("name", name)
            intent.putExtra("native", native)
            intent.putExtra("mobileNo", mobileNo)
            intent.putExtra("bloodGroup", bloodGroup)
            intent.putExtra("businessCategory", businessCategory)
            // The quoted keys are used as they stand and match those read in onActivityResult.
            intent.putExtra("'TYP Member'", typmember)
            intent.putExtra("'Kishore Mandal'", kishoreMandal)
            Utility.callActivityForResult(this, intent, 1000)
        }

        memberListAdapter = MemberListAdapter(this, memberListModels, this)
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = memberListAdapter

        // Reports the paging fields to the listener, which decides from them when to call
        // loadMoreItems.
        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun getTotalPageCount() = TOTAL_PAGES
            override fun isLastPage() = this@MemberListActivity.isLastPage
            override fun isLoading() = this@MemberListActivity.isLoading

            override fun loadMoreItems() {
                this@MemberListActivity.isLoading = true
                this@MemberListActivity.isLastPage = false

                // Advanced before the request so refresh sends the new page number; onFailure
                // steps it back if the request fails.
                currentPage++
                // Skipped if a new branch or filter has started the list again in the meantime
                val page = currentPage
                Handler().postDelayed({ if (page == currentPage) refresh() }, 1000)
            }
        })

        findViewById<RelativeLayout>(R.id.rlSelectBranch).setOnClickListener { onClickBranch() }
        // The initial query is the logged-in user's own branch with no filters.
        branchSelectedId = LoginHelper.getInstance().userData.branchId
        branchName = LoginHelper.getInstance().userData.branchName
        findViewById<TextView>(R.id.tvSelectBranch).text = branchName
        // Runs after the adapter is created, since callApi notifies it.
        callApi()
    }

    override fun onItemClick(position: Int) {
        // Unpaid users get no reaction to a row tap.
        if (LoginHelper.getInstance().userData.isPaid) {
            // The member id is left on ApplicationLoader, while type and membership number travel
            // as extras.
            ApplicationLoader.getInstance().memberId = memberListModels[position].memberId
            Utility.callActivity(
                this,
                SearchProfileActivity::class.java,
                "memberType", memberListModels[position].userType,
                "membershipNo", memberListModels[position].membershipNo
            )
        }
    }

    override fun onWhatsappItemClick(position: Int) {
        Log.e("MOBILENO--", "--"+memberListModels[position].mobileNo)
        // The number is prefixed with +91 and sent through the api.whatsapp.com send link, with
        // the intent limited to the WhatsApp package.
        val uri = Uri.parse("https://api.whatsapp.com/send?phone=+91"+memberListModels[position].mobileNo)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        // NEW_TASK is needed because the intent is started from the application context rather
        // than the activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.setPackage("com.whatsapp")
        // Without WhatsApp the package-limited intent finds no activity, and the exception becomes
        // a toast.
        try { applicationContext.startActivity(intent) } catch (e: ActivityNotFoundException) { Toast.makeText(applicationContext, "Whatsapp not installed in your device.", Toast.LENGTH_SHORT).show() }
    }

    override fun onCallItemClick(position: Int) {
        // ACTION_DIAL only opens the dialer with the number filled in; no call is placed and no
        // call permission is needed.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + memberListModels[position].mobileNo)
        startActivity(intent)
    }

    /**
     * Shows the empty-state text instead of the list when nothing is loaded; called after each
     * response, success or failure.
     */
    private fun setList() {
        if (memberListModels.isNotEmpty()) {
            findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        }
    }

    /**
     * Starts the query over: clears loaded rows and paging state, then fetches page 1.
     */
    private fun callApi() {
        memberListModels.clear()
        memberListAdapter.notifyDataSetChanged()
        isLoading = false
        isLastPage = false
        TOTAL_PAGES = 0
        currentPage = PAGE_START
        refresh()
    }

    /**
     * Fetches currentPage for the current query and appends the results; also reached from
     * loadMoreItems.
     */
    fun refresh() {
        findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
        val map = HashMap<String, Any>()
        map["branchId"] = branchSelectedId
        map["lname"] = surname
        map["resArea"] = area
        map["bloodGroup"] = bloodGroup
        map["businessCategory"] = businessCategory
        map["native"] = native
        map["mobileNo"] = mobileNo
        map["fname"] = name
        // Captured so the callback can tell whether the query was restarted before the response
        // returned.
        val page = currentPage
        map["pageNumber"] = page
        map["pageSize"] = LIMIT
        // Example: both types selected gives "'TYP Member','Kishore Mandal'", and neither gives an
        // empty string.
        map["memberType"] = if (typmember.isNotEmpty() && kishoreMandal.isNotEmpty()) "'TYP Member','Kishore Mandal'" else if (typmember.isNotEmpty()) "'TYP Member'" else if (kishoreMandal.isNotEmpty()) "'Kishore Mandal'" else ""

        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // A later page asked for before a new branch or filter started the list again
                if (page != currentPage) return
                try {
                    // Cleared before parsing, so a malformed response caught below does not leave
                    // isLoading set.
                    isLoading = false
                    val jsonObject = JSONObject(response)
                    if (jsonObject.has("data")) {
                        val dataObject = jsonObject.getJSONObject("data")
                        val memberlistArray = dataObject.getJSONArray("SearchMemberResult")
                        // The footer is removed before appending so new rows follow the real
                        // items; it is re-added below if more remain.
                        memberListAdapter!!.removeLoadingFooter()

                        var i = 0
                        val length = memberlistArray.length()
                        while (i < length) {
                            val memObject = memberlistArray.getJSONObject(i)
                            memberListModels.add(
                                MemberListModel(
                                    memObject.getInt("memberId"),
                                    memObject.getString("branchId"),
                                    memObject.getString("memberType"),
                                    memObject.getString("fname"),
                                    memObject.getString("lname"),
                                    memObject.getString("native"),
                                    memObject.getString("mobileNo"),
                                    memObject.getString("bloodGroup"),
                                    memObject.getString("businessCategory"),
                                    memObject.getString("branchName"),
                                    memObject.getString("dob"),
                                    memObject.getString("membershipNo"),
                                    memObject.getString("profilePicPath")
                                )
                            )
                            i++
                        }

                        // The total is taken from page 1 only; later pages keep it.
                        if (currentPage == PAGE_START) TOTAL_PAGES = dataObject.getInt("Totalrecords")

                        // Example with Totalrecords 45 and pages of 20: after page 2 there are 40
                        // rows and 45 > 40, so the footer returns; page 3 adds 5, 45 is not
                        // greater than 45, so isLastPage is set.
                        if (TOTAL_PAGES > memberListModels.size) {
                            if (currentPage <= TOTAL_PAGES) memberListAdapter!!.addLoadingFooter()
                            else {
                                isLastPage = true
                                memberListAdapter!!.removeLoadingFooter()
                            }
                        } else {
                            isLastPage = true
                            memberListAdapter!!.removeLoadingFooter()
                        }
                    }
                    // Also runs when there is no "data" key, so the list and empty state still
                    // refresh.
                    memberListAdapter!!.notifyDataSetChanged()

                    setList()
                } catch (e: Exception) {
                    // A JSON error is only logged; rows appended before it stay in the list.
                    LogHelper.e("error", e.message!!)
                }
            }

            override fun onFailure(errorMessage: String) {
                // A later page failed: undo what loadMoreItems did, so the next scroll asks again
                if (currentPage > PAGE_START) {
                    isLoading = false
                    memberListAdapter.removeLoadingFooter()
                    currentPage--
                }
                setList()
            }
        }

        // Both branches send the same map to the same endpoint; pages after the first add a
        // trailing false argument.
        if (currentPage == PAGE_START) ApiCallingHelper().callPostApi(this, "Member/searchMember", map, apiCallingInterface)
        else ApiCallingHelper().callPostApi(this, "Member/searchMember", map, apiCallingInterface, false)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the filter screen's OK result is handled; any other result leaves the query as it
        // was.
        if (resultCode == RESULT_OK && requestCode == 1000) {
            branchSelectedId = data!!.getIntExtra("branchId", 0)
            branchName = data.getStringExtra("branchName")!!

            // All filters are replaced by the returned values, then the list restarts from page 1.
            branchSelectedId = data.getIntExtra("branchId", 0)
            branchName = data.getStringExtra("branchName")!!
            surname = data.getStringExtra("surname")!!
            area = data.getStringExtra("resArea")!!
            name = data.getStringExtra("name")!!
            native = data.getStringExtra("native")!!
            mobileNo = data.getStringExtra("mobileNo")!!
            bloodGroup = data.getStringExtra("bloodGroup")!!
            businessCategory = data.getStringExtra("businessCategory")!!
            typmember = data.getStringExtra("'TYP Member'")!!
            kishoreMandal = data.getStringExtra("'Kishore Mandal'")!!
            findViewById<TextView>(R.id.tvSelectBranch).text = branchName
            callApi()
        }
    }

    private fun onClickBranch() {
        // Uses the cached branch list when present; otherwise fetches it, and the fetch calls back
        // here to show the dialog.
        if (branchModels != null && branchModels!!.isNotEmpty()) {
            val builder = AlertDialog.Builder(this)
            // Picking a branch changes only the branch; the other filters stay and the list
            // restarts from page 1.
            builder.setItems(branchNames) { dialog, which ->
                branchSelectedId = branchModels!![which].id
                branchName = branchModels!![which].name!!
                findViewById<TextView>(R.id.tvSelectBranch).text = branchModels!![which].name
                callApi()
            }

            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_title, null)
            val textView = dialogView.findViewById<TextView>(R.id.tvTitle)
            textView.setText(R.string.str_select_branch_name)
            builder.setCustomTitle(dialogView)
            val alertDialog = builder.create()
            alertDialog.show()
        } else { callGetBranchList() }
    }

    private fun callGetBranchList() {
        // Reset before the request, so a failed fetch leaves the cache empty and the next tap
        // fetches again.
        branchNames = arrayOf("")
        branchModels = ArrayList()
        ApiCallingHelper().callGetApi(this, "Branch/getAllBranch", object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val jsonObject = JSONObject(response)
                val dataArray = jsonObject.getJSONArray("data")
                branchNames = Array(dataArray.length()) { "" }
                var i = 0
                val length = dataArray.length()
                while (i < length) {
                    val dataObject = dataArray.getJSONObject(i)
                    // Both arrays are filled in the same order, so a dialog index points at the
                    // matching model.
                    branchNames[i] = dataObject.getString("branchName")
                    branchModels!!.add(BranchModel(JsonHelper.getInt(dataObject, "branchId"), JsonHelper.getString(dataObject, "branchName"), JsonHelper.getString(dataObject, "status")))
                    i++
                }

                // With an empty "data" array no dialog opens; the next tap asks again.
                if (branchModels.size > 0) onClickBranch()
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    override fun onResume() {
        super.onResume()
        // The banner shows only when ads exist, and the timer restarts from the stored index on
        // each resume.
        if (ApplicationLoader.getInstance().advertisementListModels!!.isNotEmpty()) {
            findViewById<ImageView>(R.id.ivAdImage).visibility = View.VISIBLE
            startTimer()
        } else findViewById<ImageView>(R.id.ivAdImage).visibility = View.GONE
    }

    private fun startTimer() {
        handler = Handler()
        // Zero delay shows the current ad at once.
        handler.postDelayed(changeImage, 0)
    }

    override fun onPause() {
        super.onPause()
        // Stops rotation while hidden; currentPosition keeps its value for the next resume.
        handler.removeCallbacks(changeImage)
    }

    companion object {
        /**
         * Pages are numbered from 1; this is what callApi resets to, and the page that sets the
         * total and is never rolled back on failure.
         */
        private const val PAGE_START = 1
    }
}

/*
 * Shows the active ads for one branch by sending two POST requests to the same endpoint, first for
 * type 2 ads and then for type 1 ads. Each batch is shuffled and appended to one shared list that
 * the adapter displays. onCreate starts with the logged-in user's branch and calls callApi, which
 * empties the list before refresh begins the chain. Choosing another branch in a dialog, whose
 * branch list is fetched on first use, changes branchSelectedId and runs callApi again. Tapping an
 * ad opens its click URL in a browser.
 */
package com.pelvara.typ.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.typ.R
import com.pelvara.typ.adapters.AdvertisementListAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.AdvertisementListModel
import com.pelvara.typ.models.BranchModel
import com.pelvara.typ.utils.Utility
import kotlinx.android.synthetic.main.activity_advertisement_list.*
import java.util.Calendar
import java.util.Collections
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AdvertisementListActivity : AppCompatActivity(), OnItemClickListener {

    /**
     * Handed to the adapter in onCreate and afterwards changed only in place, through clear and
     * addAll, with notifyDataSetChanged following each change.
     */
    private var advertisementListModels: ArrayList<AdvertisementListModel> = ArrayList<AdvertisementListModel>()
    private lateinit var advertisementListAdapter: AdvertisementListAdapter
    /**
     * Sent as branchId in both ad requests. It starts as the user's branch and is replaced when a
     * branch is picked in the dialog.
     */
    private var branchSelectedId: Int = 0
    private var branchName = ""
    private var name = ""
    private var bloodGroup = ""
    private var businessCategory = ""
    private var native = ""
    private var mobileNo = ""
    private var surname = ""
    /**
     * branchNames and branchModels run in parallel: the dialog row at index i maps to
     * branchModels[i], and callGetBranchList fills both in the same loop.
     */
    var branchNames: Array<String> = emptyArray()
    var branchModels: ArrayList<BranchModel> = ArrayList<BranchModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advertisement_list)
        tvTitle.text = resources.getString(R.string.str_advertisement)
        llRight.visibility = View.INVISIBLE
        llLeft.setOnClickListener { onBackPressed() }

        // The activity passes itself as the OnItemClickListener, so taps on rows reach onItemClick
        // with the row's position.
        advertisementListAdapter = AdvertisementListAdapter(this, advertisementListModels, this)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = advertisementListAdapter

        rlSelectBranch.setOnClickListener { onClickBranch() }
        // Until a branch is picked, ads are loaded for the branch stored with the logged-in user.
        branchSelectedId = LoginHelper.getInstance().userData.branchId
        branchName = LoginHelper.getInstance().userData.branchName
        tvSelectBranch.text = branchName

        callApi()


    }

    override fun onItemClick(position: Int) {
        var url = advertisementListModels[position].clickUrl
        if (url.length > 0) {
            if (!advertisementListModels[position].clickUrl.contains("http")) {
                url = "http://$url"
            }
            Utility.showUrlInBrowser(this, url)
        }
    }

    /**
     * The view is chosen only from the list's current size. This runs after each of the two
     * requests, so an empty type 2 result can show the no-data text until type 1 rows arrive and
     * the next call hides it.
     */
    private fun setList() {
        if (advertisementListModels.size > 0) {
            tvNoData.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE

        } else {
            tvNoData.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }

    /**
     * Clearing first keeps a newly chosen branch from appending to the previous branch's ads.
     * Notifying at once removes the old rows while the requests are in flight.
     */
    private fun callApi() {
        advertisementListModels.clear()
        advertisementListAdapter.notifyDataSetChanged()
        refresh()
    }

    /**
     * Builds the same request body as refresh except for adTypeId "1". adDate is today's local
     * date formatted year-month-day, and pageNumber and pageSize are sent as empty strings.
     */
    private fun loadTypeOneAds() {
        val map: HashMap<String, Any> = HashMap<String, Any>()
        map["branchId"] = branchSelectedId
        map["adDate"] = DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        map["pageNumber"] = ""
        map["pageSize"] = ""
        map["adTypeId"] = "1"

        val apiCallingInterface = object : ApiCallingInterface {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)

                    // When there is no "data" key, nothing is added, but the adapter is still
                    // notified and setList still picks the view.
                    if (jsonObject.has("data")) {
                        val dataArray: JSONArray = jsonObject.getJSONArray("data")
                        val advertisementListModels1 = ArrayList<AdvertisementListModel>()
                        // Rows are collected in a local list and added only after the loop. So a
                        // missing field or a wrong type in any element throws, and the whole batch
                        // is dropped rather than a partial set being shown.
                        for (i in 0 until dataArray.length()) {
                            val dataObject: JSONObject = dataArray.getJSONObject(i)
                            val advertisementId = dataObject.getString("adId")
                            val branchId = dataObject.getString("branchId")
                            val adTypeId = dataObject.getString("adTypeId")
                            val adName = dataObject.getString("adName")
                            val imageUrl = dataObject.getString("imageUrl")
                            val clickUrl = dataObject.getString("clickUrl")
                            val startDateTime = dataObject.getString("startDateTime")
                            val endDateTime = dataObject.getString("endDateTime")
                            val isActive = dataObject.getBoolean("isActive")

                            advertisementListModels1.add(AdvertisementListModel(advertisementId, branchId, adTypeId, adName, imageUrl, clickUrl, startDateTime, endDateTime, isActive,false))
                        }
                        // The shuffle stays within this batch, so type 2 ads remain ahead of type
                        // 1 ads. Only the order inside each type changes from one load to the
                        // next.
                        Collections.shuffle(advertisementListModels1)
                        advertisementListModels.addAll(advertisementListModels1)

                    }
                    advertisementListAdapter.notifyDataSetChanged()
                    setList()
                } catch (e: Exception) {
                    // A response that fails to parse adds no ads of this type; setList still
                    // decides on the empty message, which a failed type 2 parse has not done.
                    LogHelper.e("error", e.message!!)
                    setList()
                }
            }

            // There is no retry. The screen keeps whatever type 2 ads were already added, or shows
            // the no-data text.
            override fun onFailure(errorMessage: String) {
                setList()
            }
        }
        ApiCallingHelper().callPostApi(this, "Ad/getActiveAdByBranchId", map, apiCallingInterface)
    }

    /**
     * Starts the two-step load. Type 2 ads are requested here; loadTypeOneAds for type 1 runs from
     * both callbacks, so the second request goes out even when this one fails or its JSON cannot
     * be parsed.
     */
    private fun refresh() {
        // Hides the no-data text while the requests run, so an empty result from the previous
        // branch is not shown over the reload.
        tvNoData.visibility = View.GONE
        val map: HashMap<String, Any> = HashMap<String, Any>()
        map["branchId"] = branchSelectedId
        map["adDate"] = DateHelper.getFormattedDate("yyyy-MM-dd", Calendar.getInstance())
        map["pageNumber"] = ""
        map["pageSize"] = ""
        map["adTypeId"] = "2"

        val apiCallingInterface = object : ApiCallingInterface {
            @SuppressLint("SetTextI18n")
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)

                    if (jsonObject.has("data")) {

                        val dataArray: JSONArray = jsonObject.getJSONArray("data")
                        val advertisementListModels1 = ArrayList<AdvertisementListModel>()
                        for (i in 0 until dataArray.length()) {
                            val dataObject: JSONObject = dataArray.getJSONObject(i)
                            val advertisementId = dataObject.getString("adId")
                            val branchId = dataObject.getString("branchId")
                            val adTypeId = dataObject.getString("adTypeId")
                            val adName = dataObject.getString("adName")
                            val imageUrl = dataObject.getString("imageUrl")
                            val clickUrl = dataObject.getString("clickUrl")
                            val startDateTime = dataObject.getString("startDateTime")
                            val endDateTime = dataObject.getString("endDateTime")
                            val isActive = dataObject.getBoolean("isActive")

                            // The final flag is true for type 2 ads and false in loadTypeOneAds for
                            // type 1 ads, letting the adapter tell the two kinds apart.
                            advertisementListModels1.add(AdvertisementListModel(advertisementId, branchId, adTypeId, adName, imageUrl, clickUrl, startDateTime, endDateTime, isActive,true))
                        }
                        Collections.shuffle(advertisementListModels1)
                        advertisementListModels.addAll(advertisementListModels1)

                    }
                    advertisementListAdapter.notifyDataSetChanged()
                    setList()
                } catch (e: Exception) {
                    LogHelper.e("error", e.message!!)
                }
                // Type 2 ads are loaded first, then type 1 ads are appended
                loadTypeOneAds()
            }

            // A failed type 2 request still updates the empty state and goes on to request type 1
            // ads, as the success path does.
            override fun onFailure(errorMessage: String) {
                setList()
                loadTypeOneAds()
            }
        }
        ApiCallingHelper().callPostApi(this, "Ad/getActiveAdByBranchId", map, apiCallingInterface)
    }

    /**
     * Opens the branch picker once the branch list is cached. Otherwise it fetches the list, and
     * a fetch that brings branches calls this method again, so the first tap both loads and shows
     * the dialog.
     */
    private fun onClickBranch() {
        if (branchModels.size > 0) {
            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            // The tapped position indexes branchModels directly, which relies on the parallel
            // order with branchNames. callApi then reloads both ad types for the new branch.
            alertDialog.setItems(branchNames) { dialog, position ->
                branchSelectedId = branchModels[position].id
                branchName = branchModels[position].name
                tvSelectBranch.text = branchModels[position].name
                callApi()
            }

            val inflater: LayoutInflater = layoutInflater
            // The dialog title comes from the dialog_title layout, inflated without a parent, and
            // its tvTitle text is replaced with the select-branch string.
            val convertView: View = inflater.inflate(R.layout.dialog_title, null)
            (convertView.findViewById(R.id.tvTitle) as TextView).setText(R.string.str_select_branch_name)
            alertDialog.setCustomTitle(convertView)
            alertDialog.create().show()
        } else {
            callGetBranchList()
        }
    }

    private fun callGetBranchList() {
        // Both arrays are reset before the request. If the request fails, branchModels stays
        // empty, so the next tap on the branch row fetches again.
        branchNames = arrayOf("")
        branchModels = ArrayList()
        ApiCallingHelper().callGetApi(this, "Branch/getAllBranch", object : ApiCallingInterface {
            @Throws(JSONException::class)
            override fun onSuccess(response: String, message: String) {
                val jsonObject = JSONObject(response)
                val dataArray = jsonObject.getJSONArray("data")
                @Suppress("UNCHECKED_CAST")
                branchNames = arrayOfNulls<String>(dataArray.length()) as Array<String>
                for (i in 0 until dataArray.length()) {
                    val dataObject = dataArray.getJSONObject(i)
                    branchNames[i] = dataObject.getString("branchName")
                    // The dialog label is read with getString, while the model's name, shown after
                    // selection, is read with JsonHelper.getString. Both use the same "branchName"
                    // key.
                    branchModels.add(BranchModel(JsonHelper.getInt(dataObject, "branchId"), JsonHelper.getString(dataObject, "branchName"), JsonHelper.getString(dataObject, "status")))
                }
                // If "data" held an empty array, no dialog is shown; the next tap fetches again.
                if (branchModels.size > 0) onClickBranch()
            }

            override fun onFailure(errorMessage: String) {
                // On failure only a toast is shown. No dialog opens, and the empty branchModels
                // makes the next tap retry.
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    /**
     * Both the system back action and the top-left llLeft button end the screen through
     * Utility.killActivity rather than the default back handling.
     */
    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}

/*
 * Shows the diagnostic centres, test prices and offer images for one branch, starting from the
 * logged-in user's branch. callTest empties the three lists, requests the branch's data, refills
 * them from the JSON response and notifies the three adapters. Tapping a centre opens the dialer,
 * either directly for a single number or through a picker when the centre lists several
 * comma-separated numbers. The branch picker is filled on first use by callGetBranchList, which
 * re-enters onClickBranch once branches arrive, and choosing a branch reloads everything through
 * callTest. While the screen is resumed, a Handler rotates the advertisement images kept in
 * ApplicationLoader, and onPause stops it.
 */
package com.pelvara.typ.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.adapters.ADTCOffersAdapter
import com.pelvara.typ.adapters.ATDCListAdapter
import com.pelvara.typ.adapters.AnnualDonorAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LogHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.ATDCListModel
import com.pelvara.typ.models.ATDCOffersModel
import com.pelvara.typ.models.AnnualDonorListModel
import com.pelvara.typ.models.BranchModel
import com.pelvara.typ.utils.Utility

import kotlinx.android.synthetic.main.activity_atdc_list.*

import org.json.JSONObject

/**
 * The activity is the centre adapter's click listener, so onItemClick receives positions into
 * atdcListModels.
 */
class ATDCListActivity : AppCompatActivity(), OnItemClickListener {
    /**
     * The adapters are built with these same list instances, so the lists are only cleared and
     * refilled in place, never reassigned.
     */
    private val atdcListModels = ArrayList<ATDCListModel>()
    private val annualDonorListModels = ArrayList<AnnualDonorListModel>()
    private val atdcOffersModel = ArrayList<ATDCOffersModel>()
    private lateinit var atdcListAdapter: ATDCListAdapter
    private lateinit var annualDonorAdapter: AnnualDonorAdapter
    private lateinit var atdcOffersAdapter: ADTCOffersAdapter
    /**
     * Holds the numbers shown by openSelectDialogPhone; onItemClick sets it just before opening
     * the dialog.
     */
    private var contacts: Array<String> = arrayOf()
    /**
     * Embedded in the request path and passed to the packages screen; onCreate sets it from the
     * user's branch, and the branch picker replaces it.
     */
    private var branchSelectedId: Int = 0
    private var branchName: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_atdc_list)

        tvTitle.text = resources.getString(R.string.str_atdc)
        llRight.visibility = View.VISIBLE
        tvRight.text = "View Packages"

        llLeft.setOnClickListener {
            onBackPressed()
        }

        llRight.setOnClickListener {
            // branchSelectedId is read when the button is tapped, so a branch picked later is the
            // one passed on.
            Utility.callActivity(this, ATDCListPackagesActivity::class.java, "branchId", branchSelectedId)
        }

        atdcListAdapter = ATDCListAdapter(this, atdcListModels, this)
        recyclerViewATDCCenter.layoutManager = LinearLayoutManager(this)
        recyclerViewATDCCenter.adapter = atdcListAdapter

        // An offer is only an image: its tap must not reach onItemClick, which dials a centre.
        atdcOffersAdapter = ADTCOffersAdapter(this, atdcOffersModel, object : OnItemClickListener { override fun onItemClick(position: Int) {} })
        recyclerViewATDCOffers.layoutManager = LinearLayoutManager(this)
        recyclerViewATDCOffers.adapter = atdcOffersAdapter

        annualDonorAdapter = AnnualDonorAdapter(this, annualDonorListModels, null)
        recyclerViewATDCTests.layoutManager = LinearLayoutManager(this)
        recyclerViewATDCTests.adapter = annualDonorAdapter

        rlSelectBranch.setOnClickListener {
            onClickBranch()
        }

        branchSelectedId = LoginHelper.getInstance().userData.branchId
        branchName = LoginHelper.getInstance().userData.branchName
        tvSelectBranch.text = branchName

        // Runs only after the branch fields are set, because the request path embeds
        // branchSelectedId.
        callTest()
    }

    /**
     * For example, a contactNumber of "111,222" splits into two entries and opens the picker,
     * while "111" dials at once; an empty contactNumber does nothing.
     */
    override fun onItemClick(position: Int) {
        val mobileNumber = atdcListModels[position].mobileNumber

        if (mobileNumber.isNotEmpty()) {
            val mobileList = mobileNumber.split(",");
            if (mobileList.isEmpty()) {
                return
            }

            if (mobileList.size == 1) {
                callPhone(mobileList[0])
            } else {
                contacts = mobileList.toTypedArray();
                openSelectDialogPhone()
            }
        }
    }

    /**
     * The two are parallel: branchNames[i] is the label for branchModels[i], and a non-empty
     * branchModels means the picker can be shown.
     */
    var branchNames: Array<String> = arrayOf()
    var branchModels: ArrayList<BranchModel> = ArrayList()
    /**
     * Lists the numbers in contacts; tapping one closes the dialog and dials that number.
     */
    private fun openSelectDialogPhone() {
        val builder = AlertDialog.Builder(this)
        builder.setItems(contacts) { d, i ->
            d.dismiss()
            callPhone(contacts[i])
        }

        val inflater = this.layoutInflater
        val view = inflater.inflate(R.layout.dialog_title, null)
        val title = view.findViewById<TextView>(R.id.tvTitle)
        title.setText(R.string.str_select_contact_number)
        builder.setCustomTitle(view)

        builder.create().show()
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     */
    private fun callPhone(number: String) {
        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.data = Uri.parse("tel:$number")
        startActivity(callIntent)
    }

    /**
     * Loads centres, test prices and offers for branchSelectedId; every response replaces all
     * three lists.
     */
    private fun callTest() {
        // The lists are cleared before every request so entries from a previous branch never mix
        // with the new ones; the adapters are told at once, so no row stays on screen without its
        // entry.
        atdcOffersModel.clear()
        annualDonorListModels.clear()
        atdcListModels.clear()
        atdcOffersAdapter.notifyDataSetChanged()
        atdcListAdapter.notifyDataSetChanged()
        annualDonorAdapter.notifyDataSetChanged()

        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                try {
                    val jsonObject = JSONObject(response)
                    // Without a data key the lists stay empty, and the adapters are still notified
                    // below.
                    if (jsonObject.has("data")) {
                        val item = jsonObject.getJSONObject("data")

                        // A missing nested key or array throws, is caught below and only logged;
                        // the lists were emptied and the adapters told before the request, so they
                        // show empty.
                        val lists = item.getJSONArray("ATDCCenterList");
                        val testLists = item.getJSONArray("ATDCTestPriceList");
                        val offerLists = item.getJSONObject("ATDCOffers").getJSONArray("imageList");

                        for (i in 0 until lists.length()) {
                            val jData = lists.getJSONObject(i);
                            val id = jData.getString("aTDCCenterId")
                            val branchName = jData.getString("branchName")
                            val centerName = jData.getString("centerName")
                            val address = jData.getString("address")
                            // contactNumber may hold several numbers separated by commas, which
                            // onItemClick splits later.
                            val mobileNumber = jData.getString("contactNumber")

                            val model = ATDCListModel(id, branchName, centerName, address, mobileNumber)
                            atdcListModels.add(model)
                        }

                        for (i in 0 until testLists.length()) {
                            val jData = testLists.getJSONObject(i);
                            val testName = jData.getString("testName")
                            val price = jData.getString("price")

                            val model = AnnualDonorListModel(testName, price)
                            annualDonorListModels.add(model)
                        }

                        // imageList holds plain strings, each taken as one offer image URL.
                        for (i in 0 until offerLists.length()) {
                            val imageUrl = offerLists.getString(i)
                            atdcOffersModel.add(ATDCOffersModel(imageUrl));
                        }
                    }

                    // Notified only after all three lists are filled, so each list updates once
                    // per response.
                    atdcOffersAdapter.notifyDataSetChanged();
                    atdcListAdapter.notifyDataSetChanged()
                    annualDonorAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    LogHelper.e("error", e.message!!);
                }
            }

            // The lists were emptied before the request, so a failed request leaves all three
            // lists empty on screen.
            override fun onFailure(errorMessage: String) {
                atdcOffersAdapter.notifyDataSetChanged();
                atdcListAdapter.notifyDataSetChanged()
                annualDonorAdapter.notifyDataSetChanged()
            }
        }
        // For example, branch 5 requests "ATDC/getATDCCenterTestBybranchId/5".
        ApiCallingHelper().callGetApi(this, "ATDC/getATDCCenterTestBybranchId/${branchSelectedId}", apiCallingInterface);
    }

    private fun onClickBranch() {
        // The branch list is fetched only when no branches are loaded yet; after loading some,
        // onClickBranch runs again and shows the picker.
        if (branchModels.size > 0) {
            val builder = AlertDialog.Builder(this)
            // Index i matches branchModels[i], because callGetBranchList fills both in the same
            // loop.
            builder.setItems(branchNames) { d, i ->
                branchSelectedId = branchModels[i].id
                branchName = branchModels[i].name

                tvSelectBranch.text = branchModels[i].name
                // Reloads the centres, tests and offers for the newly chosen branch.
                callTest()
            }
            val inflater = this.layoutInflater
            val view = inflater.inflate(R.layout.dialog_title, null)
            val title = view.findViewById<TextView>(R.id.tvTitle)
            title.setText(R.string.str_select_branch_name)
            builder.setCustomTitle(view)

            builder.create().show()
        } else {
            callGetBranchList()
        }
    }

    /**
     * Resets both branch collections before the request, so a repeated fetch never adds to entries
     * from an earlier one.
     */
    private fun callGetBranchList() {
        branchNames = arrayOf("")
        branchModels = ArrayList()
        val apiCallingInterface = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // This parse has no try block, so a response without a data array throws out of
                // onSuccess.
                val json = JSONObject(response)
                val array = json.getJSONArray("data")

                // Sized to the response so each index is assigned exactly once in the loop.
                branchNames = Array(array.length()) { "" }
                for (i in 0 until array.length()) {
                    val jData = array.getJSONObject(i);

                    branchNames[i] = jData.getString("branchName")
                    branchModels.add(BranchModel(JsonHelper.getInt(jData, "branchId"),
                            JsonHelper.getString(jData, "branchName"),
                            JsonHelper.getString(jData, "status")))
                }

                // An empty list shows no picker; the next tap fetches again.
                if (branchModels.size > 0) onClickBranch()
            }

            override fun onFailure(errorMessage: String) {
                // The branch collections stay empty, so the next tap on the selector fetches
                // again.
                ToastHelper.displayInfo(errorMessage);
            }
        }
        ApiCallingHelper().callGetApi(this, "Branch/getAllBranch", apiCallingInterface);
    }

    override fun onBackPressed() {
        // Back presses, from the system and from llLeft alike, go through Utility.killActivity.
        Utility.killActivity(this)
    }

    /**
     * startTimer replaces this with a new Handler on every resume; onPause removes changeImage
     * from the current one.
     */
    var handler = Handler()
    // Shows the next advertisement image and reschedules itself
    private val changeImage = object : Runnable {
        override fun run() {
            // currentPosition lives in ApplicationLoader, so the rotation goes on across screens;
            // with three ads, indexes 0, 1 and 2 are shown, and position 3 wraps to 0.
            if (ApplicationLoader.getInstance().currentPosition == ApplicationLoader.getInstance().advertisementListModels.size) {
                ApplicationLoader.getInstance().currentPosition = 0
            }

            Glide.with(this@ATDCListActivity).load(ApplicationLoader.getInstance().advertisementListModels[ApplicationLoader.getInstance().currentPosition].imageUrl)
                    .thumbnail(0.5f)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(ivAdImage)

            // The listener is set again on each tick so that it always refers to the image just
            // shown.
            ivAdImage.setOnClickListener {
                // The position has already been advanced past the shown image
                var changePosition = ApplicationLoader.getInstance().currentPosition
                // With three ads and index 2 just shown, the position is 3 and index 2 opens; a
                // position of 0 maps to the last ad, index 2.
                if (changePosition == 0) {
                    changePosition = ApplicationLoader.getInstance().advertisementListModels.size - 1
                } else {
                    changePosition--
                }

                val clickUrl = ApplicationLoader.getInstance().advertisementListModels[changePosition].clickUrl
                if (clickUrl.isNotEmpty()) {
                    val url: String = if (!clickUrl.contains("http")) {
                        "http://$clickUrl"
                    } else {
                        clickUrl
                    }
                    Utility.showUrlInBrowser(this@ATDCListActivity, url)
                }
            }

            ApplicationLoader.getInstance().currentPosition = ApplicationLoader.getInstance().currentPosition + 1
            // Reposting itself keeps the rotation going until onPause removes the callback.
            handler.postDelayed(this, LoginHelper.getInstance().userData.adTimerSecond)
        }
    }

    override fun onResume() {
        super.onResume()

        // The timer starts only when ads exist, so changeImage never indexes an empty list.
        if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
            ivAdImage.visibility = View.VISIBLE
            startTimer()
        } else {
            ivAdImage.visibility = View.GONE
        }
    }

    private fun startTimer() {
        handler = Handler()
        // A delay of 0 shows the first ad right away instead of after one interval.
        handler.postDelayed(changeImage, 0)
    }

    override fun onPause() {
        super.onPause()
        // Stops the rotation while the screen is hidden; onResume starts it again from the shared
        // position.
        handler.removeCallbacks(changeImage)
    }
}

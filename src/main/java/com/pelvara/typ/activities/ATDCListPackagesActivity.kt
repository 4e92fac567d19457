/*
 * Shows the ATDC packages for one branch in a RecyclerView and rotates banner ads above them.
 * onCreate sets up the toolbar, the list and pull-to-refresh, then calls getPackage. getPackage
 * empties the list, fetches the packages for the branchId extra and fills listPackage, and setList
 * then picks between the list and the no-data text. The ad loop lives in changeImage: onResume
 * starts it through startTimer when ApplicationLoader holds ads, each run reposts itself on
 * handler, and onPause removes it. The ad index lives in the shared ApplicationLoader instance, so
 * the rotation carries on from wherever another screen left it.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.adapters.ATDCPackageListAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.ATDCPackageListModel
import com.pelvara.typ.utils.Utility
import kotlinx.android.synthetic.main.activity_atdc_list_packages.*
import org.json.JSONObject

/**
 * Acts as its own OnItemClickListener, which onCreate passes to the adapter.
 */
class ATDCListPackagesActivity : AppCompatActivity(), OnItemClickListener {
    private lateinit var atdcPackageListAdapter: ATDCPackageListAdapter
    /**
     * The adapter gets this same list by reference, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private val listPackage = ArrayList<ATDCPackageListModel>()

    /**
     * startTimer replaces this on every resume; changeImage reads the field each time it reposts,
     * so the loop and onPause's removeCallbacks act on the newest handler.
     */
    var handler = Handler()
    /**
     * Read from the branchId extra, with 0 when the extra is absent.
     */
    var branchSelectedId = 0
    private val changeImage = object : Runnable {
        override fun run() {

            // Wraps the shared index before use: with 3 ads, a position of 3 becomes 0, so the
            // lookup below stays in range.
            if (ApplicationLoader.getInstance().currentPosition ==
                ApplicationLoader.getInstance().advertisementListModels.size
            ) {
                ApplicationLoader.getInstance().currentPosition = 0
            }

            // Disk and memory caches are both skipped, so each tick fetches the image again, and a
            // half-size thumbnail shows while it loads.
            Glide.with(this@ATDCListPackagesActivity)
                .load(
                    ApplicationLoader.getInstance().advertisementListModels[ApplicationLoader
                        .getInstance().currentPosition].imageUrl
                )
                .thumbnail(0.5f)
                .apply(
                    RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                )
                .into(ivAdImage)

            ivAdImage.setOnClickListener {
                // The position already points at the next ad, so step back to the one shown
                var i = ApplicationLoader.getInstance().currentPosition
                if (i == 0) {
                    i = ApplicationLoader.getInstance().advertisementListModels.size - 1
                } else {
                    i -= 1
                }

                if (ApplicationLoader.getInstance().advertisementListModels[i].clickUrl.isNotEmpty()) {
                    val url = if (ApplicationLoader.getInstance().advertisementListModels[i].clickUrl.contains(
                            "http"
                        )
                    ) {
                        ApplicationLoader.getInstance().advertisementListModels[i].clickUrl
                    } else {
                        "http://" + ApplicationLoader.getInstance().advertisementListModels[i].clickUrl
                    }
                    Utility.showUrlInBrowser(
                        this@ATDCListPackagesActivity,
                        url
                    )
                }
            }

            // The index advances after the ad is shown, which is why the click handler steps back
            // one.
            ApplicationLoader.getInstance().currentPosition =
                ApplicationLoader.getInstance().currentPosition + 1

            // postDelayed takes milliseconds, so adTimerSecond is used directly as a millisecond
            // delay.
            handler.postDelayed(this, LoginHelper.getInstance().userData.adTimerSecond)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_atdc_list_packages)
        tvTitle.text = "ATDC Packages"
        llRight.visibility = View.INVISIBLE
        llLeft.setOnClickListener {
            onBackPressed()
        }

        this.branchSelectedId = intent.getIntExtra("branchId", 0)

        atdcPackageListAdapter = ATDCPackageListAdapter(this, listPackage, this)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = atdcPackageListAdapter


        // The spinner is turned off at once, and getPackage then clears and refetches the list
        // with no refresh indicator.
        swipeToRefresh.setOnRefreshListener {
            swipeToRefresh.isRefreshing = false
            getPackage()
        }

        getPackage()
    }

    private fun getPackage() {

        // The list is emptied before the request, so on failure setList shows the empty state
        // rather than stale rows; the adapter is told at once, so no row binds from the empty list.
        listPackage.clear()
        atdcPackageListAdapter.notifyDataSetChanged()
        tvNoDataFound.visibility = View.GONE

        // The path reads the branchId extra again, with 0 when the extra is absent.
        ApiCallingHelper().callGetApi(
            this,
            "ATDCPackage/getAllPackage/${intent.getIntExtra("branchId", 0)}",
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.getJSONArray("data")

                    // Each entry needs packageName, malePrice, femalePrice and testNames, or the
                    // org.json getters throw JSONException. Test names are joined with ", ":
                    // ["A","B","C"] becomes "A, B, C", and an empty array gives an empty string.
                    for (i in 0 until data.length()) {
                        val jsonObjectInside = data.getJSONObject(i)
                        val testNames = jsonObjectInside.getJSONArray("testNames")
                        val str = StringBuffer()
                        for (j in 0 until testNames.length()) {
                            if (j == 0) {
                                str.append(testNames.getString(j))
                            } else {
                                str.append(", ${testNames.getString(j)}")
                            }
                        }
                        listPackage.add(
                            ATDCPackageListModel(
                                jsonObjectInside.getString("packageName"),
                                jsonObjectInside.getInt("malePrice"),
                                jsonObjectInside.getInt("femalePrice"),
                                str.toString()
                            )
                        )
                    }

                    atdcPackageListAdapter.notifyDataSetChanged()
                    setList()
                }

                // listPackage was cleared before the request, so a failure always shows the
                // no-data text.
                override fun onFailure(errorMessage: String) {
                    setList()
                }
            })
    }

    private fun setList() {
        if (listPackage.isEmpty()) {
            tvNoDataFound.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            tvNoDataFound.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    override fun onResume() {
        super.onResume()

        // With no ads the banner is hidden and no timer starts.
        if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
            ivAdImage.visibility = View.VISIBLE
            startTimer()
        } else {
            ivAdImage.visibility = View.GONE
        }
    }

    private fun startTimer() {
        handler = Handler()
        // A zero delay shows the first ad right away instead of after one interval.
        handler.postDelayed(changeImage, 0)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(changeImage)
    }

    override fun onItemClick(position: Int) {
        TODO("not implemented")
    }
}

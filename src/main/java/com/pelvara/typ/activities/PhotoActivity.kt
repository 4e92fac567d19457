/*
 * Shows an event's photos in a three-column grid, starting with an optional image passed in the
 * intent and followed by the URLs that the event photo endpoint returns. callApi fills the shared
 * photoModels list, which the adapter holds by reference, then notifies the adapter, and setList
 * switches between the grid and the no-data label. Tapping a photo stores the list and position in
 * the application singleton and opens the pager screen, which reads them from there. While the
 * screen is resumed, a handler runs changeImage again and again to cycle the banner through the
 * application's advertisement list, and onPause removes that callback.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.adapters.PhotoAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.PhotoModel
import com.pelvara.typ.utils.Utility

import org.json.JSONObject

class PhotoActivity : AppCompatActivity(), OnItemClickListener {

    private lateinit var photoAdapter: PhotoAdapter
    private val photoModels = ArrayList<PhotoModel>()
    /**
     * startTimer replaces this handler, and onPause removes changeImage from whichever handler was
     * assigned last.
     */
    var handler: Handler = Handler()

    // Rotates the advertisement banner, rescheduling itself after the user's ad timer
    private val changeImage: Runnable = object : Runnable {
        override fun run() {
            // currentPosition lives in the application singleton, so it carries over between
            // screens; with 3 ads, showing index 2 leaves it at 3, and the next run resets it to
            // 0.
            if (ApplicationLoader.getInstance().currentPosition ==
                ApplicationLoader.getInstance().getAdvertisementListModels().size
            ) {
                ApplicationLoader.getInstance().currentPosition = 0
            }

            // Disk and memory caching are both turned off, so each rotation fetches the ad image
            // from its URL again.
            Glide.with(this@PhotoActivity)
                .load(
                    ApplicationLoader.getInstance().getAdvertisementListModels()
                        .get(ApplicationLoader.getInstance().currentPosition).imageUrl
                )
                .thumbnail(0.5f)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                )
                .into(findViewById<ImageView>(R.id.ivAdImage))

            // The listener is set again on every tick and reads the position only when the banner
            // is clicked.
            findViewById<ImageView>(R.id.ivAdImage).setOnClickListener {
                // The position has already been advanced, so the shown ad is the previous one
                var currentPos = ApplicationLoader.getInstance().currentPosition
                // Position 0 stands for the last ad; with 3 ads, stored position 3 gives index 2,
                // and stored position 0 also gives index 2.
                if (currentPos == 0) {
                    currentPos =
                        ApplicationLoader.getInstance().getAdvertisementListModels().size - 1
                } else {
                    currentPos--
                }

                var clickUrl = ApplicationLoader.getInstance().getAdvertisementListModels()
                    .get(currentPos).clickUrl

                if (clickUrl.isNotEmpty()) {
                    if (!ApplicationLoader.getInstance().getAdvertisementListModels()
                            .get(currentPos).clickUrl.contains("http")
                    ) {
                        clickUrl = "http://" + clickUrl
                    }

                    Utility.showUrlInBrowser(
                        this@PhotoActivity,
                        clickUrl
                    )
                }


            }
            // adTimerSecond goes straight to postDelayed, which reads the number as milliseconds.
            ApplicationLoader.getInstance().currentPosition++
            handler.postDelayed(
                this,
                LoginHelper
                    .getInstance().userData.adTimerSecond
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)
        val tvTitle = findViewById<View>(R.id.tvTitle) as TextView
        tvTitle.text = resources.getString(R.string.str_photos)

        val llRight = findViewById<View>(R.id.llRight) as LinearLayout
        llRight.visibility = View.VISIBLE

        (findViewById<View>(R.id.llLeft) as LinearLayout).setOnClickListener { onBackPressed() }

        // The event id goes on to PDFActivity, and it is 0 when the intent has no such extra.
        findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            Utility.callActivity(
                this@PhotoActivity,
                PDFActivity::class.java,
                "eventId",
                intent.getIntExtra("eventId", 0)
            )
        }

        photoAdapter = PhotoAdapter(
            this@PhotoActivity, photoModels, this
        )

        val layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        findViewById<RecyclerView>(R.id.recyclerView).adapter = photoAdapter

        // Pulling to refresh only hides the spinner; the list is not fetched again.
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = false
        }
        callApi()
    }

    private fun callApi() {
        // Clearing first means a repeat call does not add the same photos twice.
        photoModels.clear()
        // A missing imageUrl extra throws here because of !!, and an empty one only skips adding
        // the intent image.
        if (intent.getStringExtra("imageUrl")!!
                .isNotEmpty()
        ) {
            photoModels.add(PhotoModel(intent.getStringExtra("imageUrl")!!))
        }
        // The event id is appended to the endpoint path, and it is 0 when the extra is missing.
        ApiCallingHelper().callGetApi(
            this@PhotoActivity,
            "Event/getAllEventPhoto/" + intent.getIntExtra("eventId", 0),
            object : ApiCallingInterface {
                override fun onSuccess(response: String, message: String) {
                    // The response must hold a "data" array of strings; each one is added after
                    // the intent image, so that image stays first in the grid.
                    val jsonObject = JSONObject(response)
                    val data = jsonObject.getJSONArray("data")
                    val count = data.length()
                    for (position in 0 until count) {
                        photoModels.add(PhotoModel(data.getString(position)))
                    }
                    photoAdapter.notifyDataSetChanged()
                    setList()
                }

                // On failure the list keeps only the intent image, if there was one, so the grid
                // shows it or the no-data label appears.
                override fun onFailure(errorMessage: String) {
                    setList()
                }
            }
        )
    }

    private fun setList() {
        if (photoModels.isEmpty()) {
            findViewById<TextView>(R.id.tvNoDataFound).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvNoDataFound).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    override fun onItemClick(position: Int) {
        // The singleton gets the same list reference, not a copy, and PhotoPagerActivity pages
        // through it starting at selectedPhotoPosition.
        ApplicationLoader.getInstance().photoModels = photoModels
        ApplicationLoader.getInstance().selectedPhotoPosition = position
        Utility.callActivity(this@PhotoActivity, PhotoPagerActivity::class.java)
    }

    override fun onBackPressed() {
        Utility.killActivity(this@PhotoActivity)
    }

    override fun onResume() {
        super.onResume()
        // The timer starts only when ads exist, because changeImage indexes into the advertisement
        // list and would fail on an empty one.
        if (ApplicationLoader.getInstance().getAdvertisementListModels().size > 0) {
            findViewById<ImageView>(R.id.ivAdImage).visibility = View.VISIBLE
            startTimer()
        } else {
            findViewById<ImageView>(R.id.ivAdImage).visibility = View.GONE
        }

    }

    fun startTimer() {
        handler = Handler()
        // A delay of 0 shows the first banner at once; later runs schedule themselves.
        handler.postDelayed(changeImage, 0)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(changeImage)
    }
}

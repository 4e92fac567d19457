/*
 * Shows one event's details, either from an EventsModel passed in the intent or by fetching it
 * from the server, and then fills the views from that model in setData. The photos button reads
 * the same model, so it does nothing until the model is set. While the screen is resumed, a
 * Runnable posted on handler cycles through the application-wide advertisement list, reading and
 * advancing a shared currentPosition. onPause removes that Runnable, and the next onResume starts
 * it again. Back navigation depends on whether EventsActivity.eventsActivity is set.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.JsonHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.models.EventsModel
import com.pelvara.typ.utils.Utility
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_event_details.*
import org.json.JSONObject

class EventDetailsActivity : AppCompatActivity() {
    /**
     * Set either from the intent in onCreate or in the API success callback. Reading it before
     * that throws, which is why the photos click checks isInitialized first.
     */
    private lateinit var eventsModel: EventsModel
    var handler: Handler = Handler()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_details)
        tvTitle.text = resources.getString(R.string.str_event)
        llRight.visibility = View.VISIBLE
        tvRight.text = resources.getString(R.string.str_view_photos)

        llLeft.setOnClickListener { onBackPressed() }
        llRight.setOnClickListener {
            // Before the event has come from the server there are no photos to show.
            if (!::eventsModel.isInitialized) return@setOnClickListener
            Utility.callActivity(this, PhotoActivity::class.java,
                    "eventId", eventsModel.eventId,
                    "imageUrl", eventsModel.eventPhotoPath
            )
        }

        // The "type" extra takes precedence. With it, "eventId" holds an id string to fetch;
        // without it, "eventId" holds the whole serialized EventsModel. If neither extra is
        // present, nothing is filled and the model stays unset.
        if (intent.hasExtra("type")) {
            callGetEventDetailById(intent.getStringExtra("eventId")!!)
        } else if (intent.hasExtra("eventId")) {
            eventsModel = intent.getSerializableExtra("eventId") as EventsModel
            setData()
        }
    }

    private fun callGetEventDetailById(id: String) {
        val requestBody = JsonObject()
        requestBody.addProperty("eventId", id)
        ApiCallingHelper().callPostApi(this, "event/getEventbyId", requestBody, object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val jsonResponse = JSONObject(response)

                // Only the first element of the "data" array is used; without one there is no
                // event to show.
                if (jsonResponse.getJSONArray("data").length() > 0) {
                    val data = jsonResponse.getJSONArray("data").getJSONObject(0)
                    // Every field except the venue address is read with getInt/getString, which
                    // throw on a missing key. Only the address goes through JsonHelper.
                    eventsModel = EventsModel(
                            data.getInt("eventId"),
                            data.getString("branchId"),
                            data.getString("eventName"),
                            data.getString("startDateTime"),
                            data.getString("endDateTime"),
                            data.getString("eventVenue"),
                            data.getString("description"),
                            data.getString("sponsorName"),
                            data.getString("conventName"),
                            data.getString("coConverner"),
                            data.getString("eventPhotoPath"),
                            JsonHelper.getString(data, "eventVenueAddress")
                    )
                    setData()
                }
            }

            override fun onFailure(errorMessage: String) {
                ToastHelper.displayInfo(errorMessage)
            }
        })
    }

    private fun setData() {
        // The image is fitted with CenterInside, and the banner drawable is shown as placeholder
        // and on error. Both the disk and memory caches are skipped, so the image is loaded anew
        // on each call.
        Glide.with(this)
                .load(eventsModel.eventPhotoPath)
                .apply(
                        RequestOptions().transform(CenterInside())
                                .apply(
                                        RequestOptions().placeholder(R.drawable.events_banner)
                                                .error(R.drawable.events_banner)
                                )
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                )
                .into(ivProfile)


        tvName.text = eventsModel.eventName
        tvSponsorName.text = eventsModel.sponsorName
        tvConvenerName.text = eventsModel.conventName
        tvCoConventName.text = eventsModel.coConventName
        // The same "dd/MM/yyyy hh:mm" value is formatted twice, once as a day-month-year date and
        // once as a 12-hour time with AM/PM, and both are placed into one string resource.
        tvStartDate.text = resources.getString(R.string.str_question_and_question,
                DateHelper.getFormattedDate("dd/MM/yyyy hh:mm", "dd MMM yyyy", eventsModel.startDateTime),
                DateHelper.getFormattedDate("dd/MM/yyyy hh:mm", "hh:mm a", eventsModel.startDateTime)
        )
        tvDescription.text = eventsModel.description
        // trim drops the newline when the address is empty, so a venue on its own leaves no
        // trailing blank line.
        tvVenue.text = "${eventsModel.eventVenue}\n${eventsModel.eventVenueAddress}".trim()

        // For each optional person field, an empty value hides both its label view and its value
        // view.
        if (tvSponsorName.text.isEmpty()) {
            tvSponsorName.visibility = View.GONE
            tvSpouseNameText.visibility = View.GONE
        }
        if (tvConvenerName.text.isEmpty()) {
            tvConvenerNameText.visibility = View.GONE
            tvConvenerName.visibility = View.GONE
        }
        if (tvCoConventName.text.isEmpty()) {
            tvCoConventNameText.visibility = View.GONE
            tvCoConventName.visibility = View.GONE
        }


    }

    override fun onBackPressed() {
        // When the events list screen exists, this screen only closes. Otherwise MainActivity is
        // started with a "status" extra.
        if (EventsActivity.eventsActivity != null) {
            Utility.killActivity(this)
        } else {
            Utility.callNewActivity(this, MainActivity::class.java, "status", "status")
        }
    }

    override fun onResume() {
        super.onResume()
        // The shared list is checked on every resume, and the rotation starts only when it has at
        // least one entry.
        if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
            ivAdImage.visibility = View.VISIBLE
            startTimer()
        } else {
            ivAdImage.visibility = View.GONE
        }
    }

    fun startTimer() {
        // A fresh Handler is made on each start. onPause removes changeImage from whichever
        // handler is current at that time.
        handler = Handler()
        // A delay of 0 shows the first ad at once.
        handler.postDelayed(changeImage, 0)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(changeImage)
    }


    private val changeImage = object : Runnable {
        override fun run() {
            // The position wraps to 0 once it reaches the list size. For example, with 3 ads,
            // indexes 0, 1 and 2 are shown, and then 3 wraps back to 0.
            if (ApplicationLoader.getInstance().currentPosition == ApplicationLoader.getInstance().advertisementListModels.size) {
                ApplicationLoader.getInstance().setCurrentPosition(0)
            }

            Glide.with(this@EventDetailsActivity)
                    .load(ApplicationLoader.getInstance().advertisementListModels[ApplicationLoader.getInstance().currentPosition].imageUrl)
                    .thumbnail(0.5f)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(ivAdImage)

            // The listener is set again on every tick, so it always reads the current position.
            ivAdImage.setOnClickListener {
                // The ad on screen is the one before currentPosition, which has already been advanced
                var position = ApplicationLoader.getInstance().currentPosition
                // This steps back one place and wraps. For example, with 3 ads, 0 maps to 2 and 2
                // maps to 1.
                position = if (position == 0) {
                    ApplicationLoader.getInstance().advertisementListModels.size - 1
                } else {
                    position - 1
                }

                var url = ApplicationLoader.getInstance().advertisementListModels[position].clickUrl

                if (url.isNotEmpty()) {
                    if (!url.contains("http")) {
                        url = "http://$url"
                    }
                    Utility.showUrlInBrowser(this@EventDetailsActivity, url)
                }
            }

            ApplicationLoader.getInstance().setCurrentPosition(ApplicationLoader.getInstance().currentPosition + 1)
            // The Runnable posts itself again. The user's adTimerSecond value is passed directly
            // as the postDelayed delay, which is in milliseconds.
            handler.postDelayed(this, LoginHelper.getInstance().getUserData().adTimerSecond)
        }
    }
}

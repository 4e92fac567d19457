/*
 * Shows one job posting passed in through the launching intent, with a banner below it that
 * rotates shared advertisement images. onCreate fills the text views and wires the call and email
 * buttons, which read the number and address back from those views. onResume starts a handler
 * loop: changeImage shows the ad at the position stored in ApplicationLoader, advances that
 * position and posts itself again. onPause removes the pending run, so the rotation only turns
 * while the screen is in the foreground.
 */
package com.pelvara.typ.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.models.JobsModel
import com.pelvara.typ.utils.Utility

class JobDetailsActivity : AppCompatActivity() {

    private lateinit var jobsModel: JobsModel
    /**
     * startTimer replaces this with a new Handler on every resume; the loop reposts through this
     * field and onPause cancels through it, so both act on the same instance.
     */
    var handler: Handler = Handler()
    /**
     * The rotation index lives in ApplicationLoader, so this loop and the one in
     * MemberDetailsActivity advance the same position.
     */
    private val changeImage: Runnable = object : Runnable {
        override fun run() {
            // Wraps the index once it passes the end: with 3 ads, runs show indexes 0, 1 and 2,
            // the position reaches 3, and it is reset to 0 here.
            if (ApplicationLoader.getInstance().currentPosition == ApplicationLoader.getInstance().advertisementListModels.size) {
                ApplicationLoader.getInstance().currentPosition = 0
            }
            // A half-size thumbnail is requested first and both caches are bypassed, so each tick
            // fetches the image again.
            Glide.with(this@JobDetailsActivity)
                    .load(ApplicationLoader.getInstance()
                            .advertisementListModels
                            .get(ApplicationLoader.getInstance().currentPosition)
                            .imageUrl)
                    .thumbnail(0.5f)
                    .apply(RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(findViewById<ImageView>(R.id.ivAdImage))

            // The listener is rebound on every tick and reads the shared position only when
            // tapped, not when it is bound.
            findViewById<ImageView>(R.id.ivAdImage).setOnClickListener({
                // The position was already advanced, so the ad on screen is the previous one
                var position = 0
                // A position of 0 wraps back to the last ad: with 4 ads this resolves to index 3.
                if (ApplicationLoader.getInstance().currentPosition == 0) {
                    position = ApplicationLoader.getInstance().advertisementListModels.size - 1
                } else {
                    position = ApplicationLoader.getInstance().currentPosition - 1
                }

                if (ApplicationLoader.getInstance().advertisementListModels.get(position).clickUrl.length != 0) {
                    var clickUrl = ApplicationLoader.getInstance().advertisementListModels.get(position).clickUrl
                    if (!ApplicationLoader.getInstance().advertisementListModels.get(position).clickUrl.contains("http")) {
                        clickUrl = "http://" + clickUrl
                    }
                    Utility.showUrlInBrowser(this@JobDetailsActivity, clickUrl)
                }
            })

            ApplicationLoader.getInstance()
                    .currentPosition += 1

            // Reschedules itself with the delay taken from the logged-in user's data, so the loop
            // runs until onPause removes it.
            handler.postDelayed(this, LoginHelper.getInstance()
                    .userData
                    .adTimerSecond)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_details)

        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }

        // The extra under the key "jobId" carries the whole serialized JobsModel; without it the
        // fields stay empty and no button listeners are attached.
        if (intent.hasExtra("jobId")) {
            jobsModel = intent.getSerializableExtra("jobId") as JobsModel

            findViewById<TextView>(R.id.tvJobTitle).text = jobsModel.jobTitle
            findViewById<TextView>(R.id.tvTitle).text = jobsModel.jobTitle
            findViewById<TextView>(R.id.tvDescription).text = jobsModel.description
            findViewById<TextView>(R.id.tvMobileNumber).text = jobsModel.mobileNo
            findViewById<TextView>(R.id.tvEmailAddress).text = jobsModel.email


            // INVISIBLE rather than GONE keeps the button's space in the layout when the contact
            // field is empty.
            if (jobsModel.mobileNo.length == 0) {
                findViewById<Button>(R.id.btnMobileNumberCall).visibility = View.INVISIBLE
            } else {
                findViewById<Button>(R.id.btnMobileNumberCall).visibility = View.VISIBLE
            }

            if (jobsModel.email.length == 0) {
                findViewById<Button>(R.id.btnEmailCall).visibility = View.INVISIBLE
            } else {
                findViewById<Button>(R.id.btnEmailCall).visibility = View.VISIBLE
            }


            // Listeners are attached only inside this branch, so jobsModel has been set whenever
            // onClickEmail reads it.
            findViewById<Button>(R.id.btnMobileNumberCall).setOnClickListener {
                onClickCall()
            }

            findViewById<Button>(R.id.btnEmailCall).setOnClickListener {
                onClickEmail()
            }
        }

    }

    private fun onClickCall() {
        // ACTION_DIAL opens the dialer with the number filled in and places no call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + findViewById<TextView>(R.id.tvMobileNumber)!!.text)
        startActivity(intent)
    }

    private fun onClickEmail() {
        // The recipient comes from the email view and the subject from the job title; when no app
        // can handle the chooser, a toast is shown instead.
        val i = Intent(Intent.ACTION_SEND)
        i.data = Uri.parse("mailto:")
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf(findViewById<TextView>(R.id.tvEmailAddress).text.toString()))
        i.putExtra(Intent.EXTRA_CC, arrayOf(""))

        i.putExtra(Intent.EXTRA_SUBJECT, jobsModel.jobTitle)

        try {
            startActivity(Intent.createChooser(i, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    override fun onResume() {
        super.onResume()

        // With no ads, the banner is removed from the layout and the loop never starts.
        if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
            findViewById<ImageView>(R.id.ivAdImage).visibility = View.VISIBLE
            startTimer()
        } else {
            findViewById<ImageView>(R.id.ivAdImage).visibility = View.GONE
        }
    }

    private fun startTimer() {
        handler = Handler()
        // Posting with zero delay shows the first ad at once instead of after one interval.
        handler.postDelayed(changeImage, 0)
    }

    override fun onPause() {
        super.onPause()

        handler.removeCallbacks(changeImage)
    }
}

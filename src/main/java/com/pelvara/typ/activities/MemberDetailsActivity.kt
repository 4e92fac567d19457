/*
 * Shows one member's profile, passed in through the launching intent, above a banner that rotates
 * shared advertisement images. onCreate loads a circular profile picture and fills the text
 * fields. onResume starts a handler loop in which changeImage shows the ad at the position stored
 * in ApplicationLoader, advances it and posts itself again. onPause removes the pending run, so
 * rotation stops with the screen and resumes from the saved position, which JobDetailsActivity
 * also advances.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.models.MemberListModel
import com.pelvara.typ.utils.Utility

class MemberDetailsActivity : AppCompatActivity() {

    private lateinit var memberModel: MemberListModel
    /**
     * startTimer swaps in a new Handler on each resume; the loop and onPause both use this field,
     * so cancelling reaches the instance the runnable is posted on.
     */
    var handler: Handler = Handler()
    private val changeImage: Runnable = object : Runnable {
        override fun run() {
            // Resets once past the last ad: with 2 ads, the indexes shown run 0, 1, 0, 1.
            if (ApplicationLoader.getInstance().currentPosition == ApplicationLoader.getInstance().advertisementListModels.size) {
                ApplicationLoader.getInstance().currentPosition = 0
            }
            Glide.with(this@MemberDetailsActivity)
                    .load(ApplicationLoader.getInstance()
                            .advertisementListModels
                            .get(ApplicationLoader.getInstance().currentPosition)
                            .imageUrl)
                    .thumbnail(0.5f)
                    .apply(RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(findViewById<ImageView>(R.id.ivAdImage))

            // Rebound on every tick; the ad that was tapped is worked out from the shared position
            // at tap time.
            findViewById<ImageView>(R.id.ivAdImage).setOnClickListener({
                // The position was already advanced, so the ad on screen is the previous one
                var position = 0
                // A position of 0 wraps back to the last ad, at index size - 1.
                if (ApplicationLoader.getInstance().currentPosition == 0) {
                    position = ApplicationLoader.getInstance().advertisementListModels.size - 1
                } else {
                    position = ApplicationLoader.getInstance().currentPosition - 1
                }

                // Ads with an empty click URL do nothing when tapped.
                if (ApplicationLoader.getInstance().advertisementListModels.get(position).clickUrl.length != 0) {
                    var clickUrl = ApplicationLoader.getInstance().advertisementListModels.get(position).clickUrl
                    if (!ApplicationLoader.getInstance().advertisementListModels.get(position).clickUrl.contains("http")) {
                        clickUrl = "http://" + clickUrl
                    }
                    Utility.showUrlInBrowser(this@MemberDetailsActivity, clickUrl)
                }
            })

            ApplicationLoader.getInstance()
                    .currentPosition += 1

            // The next run is scheduled with the user's adTimerSecond value as the delay.
            handler.postDelayed(this, LoginHelper.getInstance()
                    .userData
                    .adTimerSecond)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_details)

        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.str_member)
        findViewById<LinearLayout>(R.id.llRight).visibility = View.INVISIBLE

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }

        // The extra keyed "memberId" holds the full serialized MemberListModel.
        if (intent.hasExtra("memberId")) {
            memberModel = intent.getSerializableExtra("memberId") as MemberListModel

            // Circle-cropped, with the logo shown while loading and on error; both caches are
            // bypassed, so the picture is fetched again each time.
            Glide.with(this)
                    .load(memberModel.profilePicPath)
                    .apply(RequestOptions().transform(CircleCrop())
                            .placeholder(R.drawable.logo)
                            .error(R.drawable.logo)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(findViewById<ImageView>(R.id.ivProfile)!!)

            findViewById<TextView>(R.id.tvBranchName).text = memberModel.branchName
            findViewById<TextView>(R.id.tvFirstName).text = memberModel.fName
            findViewById<TextView>(R.id.tvLastName).text = memberModel.lName
            // The email line is cleared here rather than filled from the model.
            findViewById<TextView>(R.id.tvEmailAddress).text = ""
            findViewById<TextView>(R.id.tvMobileNumber).text = memberModel.mobileNo

            // dob is handed to DateHelper with two patterns: the first has a time of day and the
            // second has a month name and no time.
            findViewById<TextView>(R.id.tvDateOfBirth).text = DateHelper.getFormattedDate("dd/MM/yyyy hh:mm",
                    "dd MMM yyyy",
                    memberModel.dob)
            findViewById<TextView>(R.id.tvUserType).text = memberModel.userType
        }
    }


    override fun onBackPressed() {
        Utility.killActivity(this)
    }

    override fun onResume() {
        super.onResume()

        // An empty ad list hides the banner with GONE and skips the loop, so the loop starts only
        // when there is an ad to show.
        if (ApplicationLoader.getInstance().advertisementListModels.size > 0) {
            findViewById<ImageView>(R.id.ivAdImage).visibility = View.VISIBLE
            startTimer()
        } else {
            findViewById<ImageView>(R.id.ivAdImage).visibility = View.GONE
        }
    }

    fun startTimer() {
        handler = Handler()
        // Zero delay puts the first ad up at once.
        handler.postDelayed(changeImage, 0)
    }

    override fun onPause() {
        super.onPause()

        // Cancels the pending run so no ad images load while the screen is paused.
        handler.removeCallbacks(changeImage)
    }
}

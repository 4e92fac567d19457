/*
 * Shows the notification details screen with the same rotating advertisement banner as the
 * notifications list. onResume shows ivAdImage and starts the changeImage loop on handler only
 * when the ApplicationLoader singleton holds ads; otherwise it hides the banner. onPause cancels
 * the loop. Each run advances the shared currentPosition, so the rotation continues from wherever
 * the previous screen left it.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.utils.Utility
import android.view.View
import kotlinx.android.synthetic.main.activity_notifications_details.*

class NotificationsDetailsActivity : AppCompatActivity() {

    /*
       Define the global variable(s) and instance(s)
    */
    var handler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications_details)
        tvTitle.text = resources.getString(R.string.str_notifications_details)
        llRight.visibility = View.INVISIBLE

        /**
         * LeftToolbarClickListener
         */
        llLeft.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * On click BackPress
     */
    override fun onBackPressed() {
        // Back, whether from the system or from the toolbar's left button, goes through
        // Utility.killActivity instead of the default handling.
        Utility.killActivity(this)
    }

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
     * Set the timer or show the advertisement respect to time
     */
    private fun startTimer() {
        handler = Handler()
        // A delay of zero loads the current ad at once when the screen resumes.
        handler.postDelayed(changeImage, 0)
    }

    /**
     * Change the advertisement image to fix time
     */
    private val changeImage: Runnable = object : Runnable {
        override fun run() {
            // Resets to the first ad when the shared position equals the list size, which happens
            // after the last ad has been shown.
            if (ApplicationLoader.getInstance().currentPosition ==
                ApplicationLoader.getInstance().advertisementListModels.size
            ) ApplicationLoader.getInstance().currentPosition = 0
            Glide.with(this@NotificationsDetailsActivity)
                .load(
                    ApplicationLoader.getInstance().advertisementListModels[ApplicationLoader.getInstance().currentPosition].imageUrl
                ).thumbnail(0.5f)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                )
                .into(ivAdImage)
            ivAdImage.setOnClickListener {
                var i: Int = ApplicationLoader.getInstance().currentPosition
                // Steps back one because the position is incremented right after this listener is
                // set; index 0 wraps to the last ad.
                if (i == 0) i = ApplicationLoader.getInstance().advertisementListModels.size - 1 else i--

                val url = ApplicationLoader.getInstance().advertisementListModels[i].clickUrl
                if (url.isNotEmpty()) {
                    Utility.showUrlInBrowser(this@NotificationsDetailsActivity,
                        if (ApplicationLoader.getInstance().advertisementListModels[i].clickUrl.contains(
                                "http"
                            )
                        ) url else "http://$url"
                    )
                }
            }
            ApplicationLoader.getInstance().currentPosition =
                ApplicationLoader.getInstance().currentPosition + 1;
            // Schedules the next image after adTimerSecond, which postDelayed takes as
            // milliseconds.
            handler.postDelayed(this, LoginHelper.getInstance().userData.adTimerSecond)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the rotation while the screen is not visible; onResume restarts it from the shared
        // position.
        handler.removeCallbacks(changeImage)
    }
}

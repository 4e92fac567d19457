/*
 * Shows the notifications list and, while the screen is in the foreground, rotates advertisement
 * images in ivAdImage. The list is backed by notificationsModels through NotificationsAdapter, and
 * a tap on any row opens NotificationsDetailsActivity. The ad rotation reads and advances
 * currentPosition and advertisementListModels on the ApplicationLoader singleton, so the position
 * is shared with the other screens that rotate ads. onResume starts the changeImage loop on
 * handler only when ads exist, and onPause removes it, so the loop runs only between those two
 * calls.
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
import com.pelvara.typ.adapters.NotificationsAdapter
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.NotificationsModel
import com.pelvara.typ.utils.Utility
import kotlinx.android.synthetic.main.activity_notifications.*

class NotificationsActivity : AppCompatActivity(), OnItemClickListener {

    /*
    Define the global variable(s) and instance(s)
    */
    private lateinit var notificationsAdapter: NotificationsAdapter
    // The list the adapter renders; it is filled only after the adapter is created in onCreate.
    private val notificationsModels = ArrayList<NotificationsModel>()
    // startTimer replaces this on each resume, and onPause cancels on the current instance, so it
    // must stay the handler that changeImage reposts to.
    var handler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        tvTitle.text = resources.getString(R.string.str_notifications)
        llRight.visibility = View.INVISIBLE

        /**
         * LeftToolbarClickListener
         */
        llLeft.setOnClickListener {
            onBackPressed()
        }

        notificationsAdapter = NotificationsAdapter(this, notificationsModels, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = notificationsAdapter

        /**
         * Dummy add
         */
        notificationsModels.add(NotificationsModel())
        notificationsModels.add(NotificationsModel())
        // The two rows are added after the adapter is built, so the adapter is told to redraw.
        notificationsAdapter.notifyDataSetChanged()
    }

    override fun onItemClick(position: Int) {
        // The position is ignored, so every row opens the same details screen.
        Utility.callActivity(this, NotificationsDetailsActivity::class.java)
    }

    /**
     * On click BackPress
     */
    override fun onBackPressed() {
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
    fun startTimer() {
        handler = Handler()
        // A delay of zero shows the first ad right away instead of after a full interval.
        handler.postDelayed(changeImage, 0)
    }

    /**
     * Change the advertisement image to fix time
     */
    private val changeImage: Runnable = object : Runnable {
        override fun run() {
            // Wraps to the first ad once the shared position has run past the last one; for
            // example, with three ads a position of 3 becomes 0.
            if (ApplicationLoader.getInstance().currentPosition ==
                ApplicationLoader.getInstance().advertisementListModels.size
            ) ApplicationLoader.getInstance().currentPosition = 0
            Glide.with(this@NotificationsActivity)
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
                // The position is advanced right after this listener is set, so the ad on screen
                // is the one before it. For example, with three ads, after index 2 is shown the
                // position is 3 and i becomes 2, while a position of 0 maps to the last index.
                if (i == 0) i = ApplicationLoader.getInstance().advertisementListModels.size - 1 else i--

                val url = ApplicationLoader.getInstance().advertisementListModels[i].clickUrl
                if (url.isNotEmpty()) {
                    Utility.showUrlInBrowser(this@NotificationsActivity,
                        if (ApplicationLoader.getInstance().advertisementListModels[i].clickUrl.contains(
                                "http"
                            )
                        ) url else "http://$url"
                    )
                }
            }
            ApplicationLoader.getInstance().currentPosition =
                ApplicationLoader.getInstance().currentPosition + 1;
            // Reposts itself on the same handler; postDelayed reads adTimerSecond as milliseconds.
            handler.postDelayed(this, LoginHelper.getInstance().userData.adTimerSecond)
        }
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(changeImage)
    }
}

/*
 * Hosts a two-tab screen of upcoming and past events, with a banner below that cycles through the
 * advertisement list held by ApplicationLoader. onCreate builds the title and fragment pairs that
 * PagerAdapter serves to the ViewPager, and the tab layout takes its labels from them. onResume
 * shows the banner and starts the changeImage loop only when ads exist, and onPause removes the
 * pending callback so the loop stops while the screen is hidden. The ad index lives in
 * ApplicationLoader rather than here, so the rotation resumes from wherever it was left.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.fragments.PastEventsFragment
import com.pelvara.typ.fragments.UpcomingEventsFragment
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.models.ViewPagerModel
import com.pelvara.typ.utils.Utility
import kotlinx.android.synthetic.main.activity_events.*

class EventsActivity : AppCompatActivity()
{
    // Holds the live instance from onCreate until onDestroy clears it, so other code can reach
    // this screen and finds null once it is gone.
    companion object {
        var eventsActivity: EventsActivity? = null
    }
	//region Variables
	private var viewPagerModels = ArrayList<ViewPagerModel>()
	private lateinit var pagerAdapter: PagerAdapter
	private var positionForFragment = 0
	var handler = Handler()
	//endregion

	//region Override Methods
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_events)
		eventsActivity = this
		tvTitle.text = resources.getString(R.string.str_events)
		llRight.visibility = View.INVISIBLE
		llLeft.setOnClickListener {
			onBackPressed()
		}
		llRight.setOnClickListener {

		}

		viewPagerModels = ArrayList()
		viewPagerModels.add(ViewPagerModel(resources.getString(R.string.str_upcoming_events), UpcomingEventsFragment()))
		viewPagerModels.add(ViewPagerModel(resources.getString(R.string.str_past_events), PastEventsFragment()))

		// With only two pages, a limit of 2 keeps both fragments alive instead of letting the
		// adapter destroy and rebuild the hidden one.
		viewPager.offscreenPageLimit = 2
		pagerAdapter = PagerAdapter(supportFragmentManager, viewPagerModels)
		viewPager.adapter = pagerAdapter
		tabLayout.setupWithViewPager(viewPager)
	}

    override fun onDestroy() {
        super.onDestroy()
        eventsActivity = null
    }

    override fun onBackPressed() {
		Utility.killActivity(this)
	}

	override fun onResume() {
		super.onResume()
		if (ApplicationLoader.getInstance().getAdvertisementListModels().size > 0) {
			ivAdImage.visibility = View.VISIBLE
			startTimer()
		} else {
			ivAdImage.visibility = View.GONE
		}
	}

	fun startTimer() {
		// The runnable is posted with no delay, so the first ad appears at once and later ones
		// follow from its own reposting.
		handler = Handler()
		handler.postDelayed(changeImage, 0)
	}

	// Shows the next banner ad and reschedules itself after the user's ad timer
	private var changeImage: Runnable = object : Runnable {
		override fun run() {
			// Wraps the shared index: with 3 ads, index 3 becomes 0, so the ads repeat 0, 1, 2, 0.
			if (ApplicationLoader.getInstance().getCurrentPosition() == ApplicationLoader.getInstance().getAdvertisementListModels().size)
				ApplicationLoader.getInstance().setCurrentPosition(0)

			val requestOptions = RequestOptions()
			// Caching is off on disk and in memory, so each ad image is fetched anew, and
			// thumbnail(0.5f) shows a half-size version while the full one loads.
			requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE)
			requestOptions.skipMemoryCache(true)

			Glide.with(this@EventsActivity)
					.load(ApplicationLoader.getInstance().getAdvertisementListModels()[ApplicationLoader.getInstance().getCurrentPosition()].getImageUrl())
					.thumbnail(0.5f)
					.apply(requestOptions)
					.into(findViewById<ImageView>(R.id.ivAdImage))

			findViewById<ImageView>(R.id.ivAdImage).setOnClickListener {

				// The position has already been advanced, so the shown ad is the previous one
				var num = if (ApplicationLoader.getInstance().getCurrentPosition() == 0)
					// With 3 ads, position 1 gives index 0 and position 0 gives index 2, the last
					// ad.
					ApplicationLoader.getInstance().getAdvertisementListModels().size - 1
				else
					ApplicationLoader.getInstance().getCurrentPosition() - 1

				val url = ApplicationLoader.getInstance().getAdvertisementListModels()[num].getClickUrl()

				if (url.isEmpty())
					return@setOnClickListener

				var newUrl = url
				if (!ApplicationLoader.getInstance().getAdvertisementListModels()[num].getClickUrl().contains("http")) {
					newUrl = "http://$url"
				}
				Utility.showUrlInBrowser(this@EventsActivity, newUrl)
			}
			// The index is advanced after drawing, which is why the click handler looks one step
			// back.
			ApplicationLoader.getInstance().setCurrentPosition(ApplicationLoader.getInstance().getCurrentPosition() + 1)

			handler.postDelayed(this, LoginHelper.getInstance().getUserData().adTimerSecond)

		}
	}

	override fun onPause() {
		super.onPause()

		handler.removeCallbacks(changeImage)
	}
	//endregion

	//region Pager Adapter
	inner class PagerAdapter(fm: FragmentManager, private var viewPagerModels: ArrayList<ViewPagerModel>) : FragmentStatePagerAdapter(fm)
	{
		override fun getItem(position: Int): Fragment
		{
			// Returns the fragment instance stored in the model, which was created once in
			// onCreate.
			return viewPagerModels[position].getFragment()
		}

		override fun getCount(): Int
		{
			return viewPagerModels.size
		}

		override fun getPageTitle(position: Int): CharSequence?
		{
			return viewPagerModels[position].getTitle()
		}
	}
	//endregion
}

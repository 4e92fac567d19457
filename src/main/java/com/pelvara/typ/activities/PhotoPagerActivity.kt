/*
 * Shows the photo list stored in the application singleton in a swipeable pager, starting at the
 * position PhotoActivity saved there, and can download the photo being viewed. A page-change
 * listener keeps selectedPosition in step with the visible page, and the download code reads that
 * field. The header's right action first checks the storage permissions, and when they are granted
 * later, onRequestPermissionsResult starts the same download. Every download goes into one
 * ThinDownloadManager, which onDestroy releases.
 */
package com.pelvara.typ.activities

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.helpers.FileHelper
import com.pelvara.typ.helpers.PermissionHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.utils.Utility
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListener
import com.thin.downloadmanager.ThinDownloadManager

class PhotoPagerActivity : AppCompatActivity() {
    /**
     * Set only by onPageSelected; it starts at 0, which matches the first page.
     */
    var selectedPosition = 0
    // One manager serves every tap and is released with the screen, as it holds worker threads
    private val downloadManager = ThinDownloadManager()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_pager)
        val tvTitle = findViewById<View>(R.id.tvTitle) as TextView
        tvTitle.text = resources.getString(R.string.str_photos)

        val llRight = findViewById<View>(R.id.llRight) as LinearLayout
        // The right header button is hidden on this screen, yet it still gets the download click
        // listener below.
        llRight.visibility = View.GONE

        // The listener is added before the adapter and currentItem are set, so jumping to a stored
        // position such as 4 reports it and sets selectedPosition to 4; position 0 triggers no
        // event, but the field already holds 0.
        findViewById<ViewPager>(R.id.viewPager)?.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                selectedPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            // When the check returns false, nothing is downloaded here; the download can still
            // start from onRequestPermissionsResult once approval arrives.
            if (PermissionHelper.getInstance(this@PhotoPagerActivity).checkPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                )
            ) {
                loadImage(selectedPosition)
            }
        }

        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            onBackPressed()
        }

        // The adapter must be in place before currentItem is set, because the pager limits the
        // item to the adapter's count.
        findViewById<ViewPager>(R.id.viewPager).adapter = ImageAdapter()
        findViewById<ViewPager>(R.id.viewPager).currentItem =
            ApplicationLoader.getInstance().selectedPhotoPosition
    }

    override fun onBackPressed() {
        Utility.killActivity(this@PhotoPagerActivity)
    }

    override fun onDestroy() {
        super.onDestroy()
        downloadManager.release()
    }

    fun loadImage(position: Int) {
        // The position indexes the shared list in the singleton, and that photo's image string
        // becomes the source URI.
        val downloadUri: Uri = Uri.parse(
            ApplicationLoader.getInstance()
                .photoModels[position].image
        )
        val destinationUri = Uri.parse(
            FileHelper.getPngFilePath("")
        )

        // The request carries a fixed Auth-Token header.
        val downloadRequest: DownloadRequest = DownloadRequest(downloadUri)
            .addCustomHeader("Auth-Token", "YourTokenApiKey")
            .setRetryPolicy(DefaultRetryPolicy())
            .setDestinationURI(destinationUri)
            .setPriority(DownloadRequest.Priority.HIGH)
            .setDownloadContext(this@PhotoPagerActivity)
            .setDownloadListener(object : DownloadStatusListener {
                override fun onDownloadComplete(id: Int) {
                    Log.e("complete", id.toString())
                    // When the download finishes, the toast shows the destination path.
                    ToastHelper.displayInfo(destinationUri.toString())
                }

                override fun onDownloadFailed(id: Int, errorCode: Int, errorMessage: String?) {
                    Log.e("fails", errorMessage!!)
                    // Every failure shows this same toast, whatever its errorCode is.
                    ToastHelper.displayInfo("Already Downloaded")
                }

                override fun onProgress(
                    id: Int,
                    totalBytes: Long,
                    downloadedBytes: Long,
                    progress: Int
                ) {
                }
            })
        // add queues the request; the id it returns is not kept, so the request is tracked only
        // through the listener.
        downloadManager.add(downloadRequest)
    }

    inner class ImageAdapter : PagerAdapter() {
        override fun getCount(): Int {
            // The page count comes from the same shared list that loadImage indexes.
            return ApplicationLoader.getInstance().photoModels.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the inflated page view as its key, so a page matches only
            // when it is that same object.
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = LayoutInflater.from(this@PhotoPagerActivity)
                .inflate(R.layout.row_activity_photo_pager, container, false)

            // CenterInside scales the photo to fit inside the view without cropping, and the
            // events banner shows while loading and on error.
            val requestOptions = RequestOptions()
                .transform(CenterInside())
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.events_banner)
                        .error(R.drawable.events_banner)
                )

            Glide
                .with(this@PhotoPagerActivity)
                .load(ApplicationLoader.getInstance().photoModels[position].image)
                .apply(requestOptions)
                .into(itemView.findViewById<ImageView>(R.id.imageView))

            container.addView(itemView, 0)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The key is the view that instantiateItem added, so removing it takes the page out of
            // the pager.
            container.removeView(`object` as View)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once approved, the download uses whatever selectedPosition holds at that moment.
        PermissionHelper.getInstance(this@PhotoPagerActivity).onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults, object : PermissionHelper.OnPermissionHelper {
                override fun permissionApprove() {
                    loadImage(selectedPosition)
                }
            })
    }
}

/*
 * Lists the PDFs of one event, fetched from the server by the "eventId" extra, and opens a tapped
 * PDF in PdfViewActivity, first downloading it to the local path FileHelper gives when no file is
 * there yet. listPdfModels is shared by reference with PdfAdapter: getPdf fills it and setList
 * switches between the list and the no-data label. Taps pass a storage permission check, and
 * selectedPosition keeps the tapped row so a later grant can repeat it. While the screen is
 * resumed, an advert banner steps through ApplicationLoader's advertisement list through a
 * runnable that reposts itself on handler until onPause removes it.
 */
package com.pelvara.typ.activities

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import com.pelvara.typ.adapters.PdfAdapter
import com.pelvara.typ.api.ApiCallingHelper
import com.pelvara.typ.api.ApiCallingInterface
import com.pelvara.typ.api.LoadingHelper
import com.pelvara.typ.helpers.FileHelper
import com.pelvara.typ.helpers.LoginHelper
import com.pelvara.typ.helpers.PermissionHelper
import com.pelvara.typ.helpers.ToastHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.PdfModel
import com.pelvara.typ.utils.Utility
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListener
import com.thin.downloadmanager.ThinDownloadManager
import java.io.File
import kotlinx.android.synthetic.main.activity_pdf.*
import org.json.JSONObject

class PDFActivity : AppCompatActivity(), OnItemClickListener {
    private lateinit var pdfAdapter: PdfAdapter
    /**
     * PdfAdapter reads this same list, so it is changed in place and each change is followed by
     * notifyDataSetChanged.
     */
    private val listPdfModels = ArrayList<PdfModel>()
    /**
     * Local path of the last tapped PDF, used both as the file to open and as the download
     * destination.
     */
    private var fileName = ""
    /**
     * Kept so the permission grant callback can repeat the tap that asked for it.
     */
    private var selectedPosition = 0
    /**
     * startTimer replaces this on each resume, and onPause removes changeImage from whichever
     * handler is current.
     */
    var handler: Handler = Handler()
    // One manager serves every tap and is released with the screen, as it holds worker threads
    private val downloadManager = ThinDownloadManager()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)

        tvTitle.text=resources.getString(R.string.str_pdf)
        llRight.visibility=View.INVISIBLE
        llLeft.setOnClickListener { onBackPressed() }

        pdfAdapter = PdfAdapter(this@PDFActivity,listPdfModels, this)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = pdfAdapter
        // A pull only hides the spinner; the list is not fetched again.
        swipeToRefresh.setOnRefreshListener {
            swipeToRefresh.isRefreshing = false
        }
        getPdf()
    }
    private fun getPdf() {
        // Cleared before the request, so a failed call leaves the list empty and setList shows the
        // no-data label.
        listPdfModels.clear()
        // Without the extra the id defaults to 0 and is still appended to the path.
        ApiCallingHelper().callGetApi(this,"event/getallEventPdf/"+intent.getIntExtra("eventId",0), object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                val jsonObject = JSONObject(response)
                val jsonArray = jsonObject.getJSONArray("data")
                for (index in 0 until jsonArray.length()) {
                    val data = jsonArray.getJSONObject(index)
                    // The value is not kept, but getString throws if an item has no eventId.
                    data.getString("eventId")
                    val eventPdfName = data.getString("eventPdfName")
                    val eventPdfPath = data.getString("eventPdfPath")
                    val pdfModel = PdfModel(eventPdfName,eventPdfPath)

                    listPdfModels.add(pdfModel)
                }
                pdfAdapter.notifyDataSetChanged()
                // Runs after the loop, so the visibility follows the final size of the list.
                setList()
            }
            override fun onFailure(errorMessage: String) {
                setList()
            }
        })
    }


    /**
     * Called on both success and failure, so the label or the list is shown however the request
     * ends.
     */
    private fun setList() {
        if (listPdfModels.isEmpty()) {
            tvNoDataFound.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE

        } else {
            tvNoDataFound.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * When the storage permissions are not granted, the click asks for them and a grant repeats
     * the click (onRequestPermissionsResult).
     */
    override fun onItemClick(position: Int) {
        // Stored before the check so permissionApprove can retry this same row.
        selectedPosition = position
        val permissionHelper = PermissionHelper.getInstance(this@PDFActivity)
        // Both storage permissions are checked together; one missing permission is enough to skip
        // the download.
        val permGiven = permissionHelper.checkPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))

        if (permGiven) {
                PdfDownload(position)
                pdfAdapter.notifyDataSetChanged()
        }
    }

    // The grant comes back here, as in the other permission users, and repeats the tap that asked.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance(this@PDFActivity).onRequestPermissionsResult(requestCode, permissions, grantResults, object : PermissionHelper.OnPermissionHelper {
            override fun permissionApprove() {
                onItemClick(selectedPosition)
            }
        })
    }

    /**
     * Opens the file if it is already on disk; otherwise it downloads the file to that same path,
     * so the next tap on the row opens the local copy.
     */
    fun PdfDownload(position: Int) {
        // The remote path from the server is the download source.
        val downloadUri = Uri.parse(listPdfModels[position].pdfPath)
        // The local path is built from pdfName alone, so two entries with the same name share one
        // file, and the second one opens whatever the first one saved.
        fileName= FileHelper.getPdfFilePath(listPdfModels[position].pdfName)
        val file = File(fileName)

        if (file.exists()) {
            try {
                val intent = Intent(this@PDFActivity, PdfViewActivity::class.java)
                intent.putExtra("file",fileName)
                startActivity(intent)
                pdfAdapter.notifyDataSetChanged()
            } catch (ex: ActivityNotFoundException) {
                ToastHelper.displayInfo("No App to show PDF. " + ex.message)
            }
        } else {

                // The loading dialog stays up until onDownloadComplete or onDownloadFailed
                // dismisses it.
                LoadingHelper.getInstance().show(this@PDFActivity)
                val path = Uri.parse(fileName)
                val downloadRequest = DownloadRequest(downloadUri)
                    .addCustomHeader("Auth-Token", "YourTokenApiKey")
                    .setRetryPolicy(DefaultRetryPolicy())
                    .setDestinationURI(path).setPriority(DownloadRequest.Priority.HIGH)
                    .setDownloadContext(this@PDFActivity)
                    .setDownloadListener(object : DownloadStatusListener {
                        // Completion does not open the file; it only shows a toast and refreshes
                        // the rows.
                        override fun onDownloadComplete(id: Int) {
                            LoadingHelper.getInstance().dismiss()
                            try {
                                ToastHelper.displayInfo("File Downloaded")
                                pdfAdapter.notifyDataSetChanged()
                            } catch (ex: ActivityNotFoundException) {
                                ToastHelper.displayInfo("No App to show PDF. " + ex.message)
                            }
                        }

                        override fun onDownloadFailed(id: Int, errorCode: Int, errorMessage: String?
                        ) {
                            Log.e("fails", errorMessage!!)
                            ToastHelper.displayInfo("Already Downloaded")
                            LoadingHelper.getInstance().dismiss()
                        }

                        override fun onProgress(id: Int, totalBytes: Long, downloadedBytes: Long, progress: Int) {}
                    })
                // Queued on the shared manager; the listener callbacks arrive later.
                downloadManager.add(downloadRequest)
        }

    }

    /**
     * The banner starts only when the advert list is not empty, which changeImage relies on when
     * it indexes the list.
     */
    override fun onResume() {
        super.onResume()
        if (ApplicationLoader.getInstance().getAdvertisementListModels().isNotEmpty()) {
            ivAdImage.visibility=View.VISIBLE
            startTimer()
        } else {
            ivAdImage.visibility=View.GONE
        }

    }


    /**
     * A zero delay shows the first advert at once, and each run then schedules the next one.
     */
    fun startTimer() {
        handler = Handler()
        handler.postDelayed(changeImage, 0)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(changeImage)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the download manager's threads when the screen is destroyed.
        downloadManager.release()
    }
    private val changeImage: Runnable = object : Runnable {
         override fun run() {
            // The position wraps to 0 when it reaches the list size: with three adverts it shows
            // 0, 1 and 2, then 3 resets to 0.
            if (ApplicationLoader.getInstance().currentPosition == ApplicationLoader.getInstance()
                    .getAdvertisementListModels()
                    .size
            ) {
                ApplicationLoader.getInstance().setCurrentPosition(0)
            }
            Glide.with(this@PDFActivity).load(ApplicationLoader.getInstance().getAdvertisementListModels()[ApplicationLoader.getInstance().currentPosition].imageUrl).thumbnail(0.5f).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(ivAdImage)

            // The listener is set again on each run, so it belongs to the advert that was just
            // loaded.
            ivAdImage.setOnClickListener {

                var value:String
                    // the position has already moved past the ad being shown, so step back one
                    var currentPosition = ApplicationLoader.getInstance().currentPosition
                    // With three adverts, after index 2 is shown the position is 3, so a click
                    // opens advert 2; a stored 0 maps to the last advert, index 2.
                    if (currentPosition == 0) {
                        currentPosition = ApplicationLoader.getInstance().getAdvertisementListModels().size - 1
                    } else {
                        currentPosition--
                    }

                    value= ApplicationLoader.getInstance().getAdvertisementListModels()[currentPosition].clickUrl
                    if (value.isNotEmpty()) {
                        if (!ApplicationLoader.getInstance().getAdvertisementListModels()[currentPosition].clickUrl.contains("http")) {
                            value = "http://$value"
                        }
                        Utility.showUrlInBrowser(this@PDFActivity,value)
                    }

            }
             // The position moves on after loading, so it names the next advert and not the one on
             // screen.
             ApplicationLoader.getInstance().currentPosition = ApplicationLoader.getInstance().currentPosition + 1
             // Reposting keeps the banner cycling until onPause; the delay comes from the
             // logged-in user's data.
             handler.postDelayed(this, LoginHelper.getInstance().getUserData().adTimerSecond)
        }
    }
}

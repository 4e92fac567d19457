/*
 * Shows a web page in an AdvancedWebView, with a button that opens the eye donation document
 * screen. Each lifecycle step and activity result is handed on to the web view, and this activity
 * is its listener, so the page callbacks control the progress bar.
 */
package com.pelvara.typ.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.typ.R
import com.pelvara.typ.utils.Utility
import im.delight.android.webview.AdvancedWebView
import kotlinx.android.synthetic.main.activity_eye_donation.*

class EyeDonationActivity : AppCompatActivity(), AdvancedWebView.Listener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eye_donation)

        tvTitle.text = resources.getString(R.string.str_eye_donation)
        llRight.visibility = View.INVISIBLE

        llLeft.setOnClickListener {
            onBackPressed()
        }

        btnInformation.setOnClickListener {
            Utility.callActivity(this, EyeDonationDocActivity::class.java)
        }

        advanceWebView.loadUrl("http://www.youthcouncil.example/eyedonation/")
        advanceWebView.setListener(this, this)
    }

    override fun onResume() {
        super.onResume()
        advanceWebView.onResume()
    }

    // The web view is paused before super.onPause and destroyed before super.onDestroy, while on
    // resume it runs after super.
    override fun onPause() {
        advanceWebView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        advanceWebView.onDestroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        advanceWebView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The web view's onBackPressed steps back through its own history and returns true only
        // when there is nothing to go back to, so only then is the screen closed.
        if(advanceWebView.onBackPressed()){
            Utility.killActivity(this)
        }
    }

    override fun onPageFinished(url: String?) {
        // After each finished load the page jumps to a fixed vertical offset of 2500 pixels, and
        // the progress bar is hidden.
        advanceWebView.scrollTo(0, 2500)
        progressBar.visibility = View.INVISIBLE
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {

    }

    override fun onPageError(errorCode: Int, description: String, failingUrl: String) {
        // On a load error, as on a finished load, the progress bar is hidden so it does not spin
        // forever.
        progressBar.visibility = View.INVISIBLE
    }

    override fun onDownloadRequested(
        url: String,
        suggestedFilename: String,
        mimeType: String,
        contentLength: Long,
        contentDisposition: String,
        userAgent: String
    ) {

    }

    override fun onExternalPageRequest(url: String) {

    }
}

/*
 * Shows a PDF bundled in the app's assets as a vertically scrolled document with no gap between
 * pages, with swipe and double-tap zoom on; back closes it through Utility.killActivity.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.typ.R
import com.pelvara.typ.utils.Utility
import kotlinx.android.synthetic.main.activity_eye_donation_doc.*

class EyeDonationDocActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eye_donation_doc)

        tvTitle.text = resources.getString(R.string.str_eye_donation)
        llRight.visibility = View.INVISIBLE

        llLeft.setOnClickListener {
            onBackPressed()
        }

        // defaultPage(0) opens the first page, since pages count from zero.
        pdfView.fromAsset("eyedonor.pdf")
            .spacing(0)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .defaultPage(0)
            .load()
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}

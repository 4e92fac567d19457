/*
 * Shows the Jain panchang layout under a titled header with the right button hidden; the header's
 * left button and the system back key both close the screen through Utility.killActivity.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.typ.R
import com.pelvara.typ.utils.Utility
import kotlinx.android.synthetic.main.activity_panchang.*

class PanchangActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panchang)
        tvTitle.text=resources.getString(R.string.str_jain_panchang)
        llRight.visibility=View.INVISIBLE

        llLeft.setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        Utility.killActivity(this)
    }
}

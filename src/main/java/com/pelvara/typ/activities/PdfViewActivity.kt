/*
 * Displays the local PDF whose path comes in the "file" extra, as PDFActivity sends it: pages
 * scroll vertically from page 0 with a spacing of 10 between them, and double-tap is turned on.
 */
package com.pelvara.typ.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pelvara.typ.R
import java.io.File
import kotlinx.android.synthetic.main.activity_pdf_view.*

class PdfViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_view)
        tvTitle.text=resources.getString(R.string.str_pdf)
        llRight.visibility=View.INVISIBLE
        llLeft.setOnClickListener { onBackPressed() }
        val filePath = intent.getStringExtra("file")
        pdfView.fromFile(File(filePath)).spacing(10).enableSwipe(true).swipeHorizontal(false).enableDoubletap(true).defaultPage(0).load()

    }
}

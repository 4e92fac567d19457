/*
 * Binds a list of PdfModel entries to rows that show each name and a button whose label depends on
 * whether a local file already exists at the path FileHelper derives from that name. Taps on the
 * button are passed to the OnItemClickListener as the row position; the adapter itself fetches and
 * opens nothing.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.typ.R
import com.pelvara.typ.helpers.FileHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.PdfModel
import java.io.File

class PdfAdapter(private val mContext: Context, private val pdfListModels: List<PdfModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<PdfAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var btnView: Button? = view.findViewById(R.id.btnView)

        var tvPdf: TextView? = view.findViewById(R.id.tvPdf)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.row_activity_pdf, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val resultModel = pdfListModels[position]
        if (holder.tvPdf != null)
            holder.tvPdf!!.text = resultModel.pdfName
        // The path comes from the name alone, so two models with the same pdfName share one file
        // and therefore the same label.
        val filePath = FileHelper.getPdfFilePath(pdfListModels[position].pdfName)
        val file = File(filePath)
        // The label is set on every bind, so a recycled row does not keep another file's "View".
        holder.btnView!!.text = if (file.exists()) "View" else mContext.getString(R.string.str_download)
        if (holder.btnView != null)
            // The listener runs first and the same File is then checked again: if the file exists
            // once onItemClick returns, the label changes to "View" at once; otherwise it changes
            // only on a later bind.
            holder.btnView!!.setOnClickListener(View.OnClickListener {
                onItemClickListener.onItemClick(position)
                if (file.exists())
                    holder.btnView!!.text = "View"
            })
    }

    /**
     * One row per model.
     */
    override fun getItemCount(): Int {
        return pdfListModels.size
    }
}

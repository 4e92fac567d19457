/*
 * Shows a list of PhotoModel images, loading each one with Glide into its row's ImageView with a
 * center crop. Taps on an image go to the OnItemClickListener as the row position.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.PhotoModel

class PhotoAdapter(private val mContext: Context, private val photoModels: List<PhotoModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<PhotoAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var ivImage: ImageView? = view.findViewById(R.id.ivImage)
    }

    override fun getItemCount(): Int {
        return photoModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.row_activity_photo, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val resultModel = photoModels[position]
        // Glide clears any earlier request on the same ImageView, so a recycled row does not end
        // up showing the previous photo.
        Glide.with(mContext).load(resultModel.image).apply(RequestOptions().transform(CenterCrop())).into(holder.ivImage!!)
        // The position is the one captured at bind time, and getItem turns it back into the model.
        holder.ivImage!!.setOnClickListener { onItemClickListener.onItemClick(position) }
    }

    /**
     * A position outside the list throws, just as the list index does.
     */
    fun getItem(position: Int): PhotoModel {
        return photoModels[position]
    }

}

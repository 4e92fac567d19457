/*
 * Binds a read-only list of ATDCOffersModel items to rows that each show one image loaded by
 * Glide. Tapping the image passes the row position to the given OnItemClickListener, and the item
 * count always equals the list size.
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
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.ATDCOffersModel

class ADTCOffersAdapter(
    private val mContext: Context,
    private val atdcOfferslist: List<ATDCOffersModel>,
    private val onItemClickListener: OnItemClickListener,
) : RecyclerView.Adapter<ADTCOffersAdapter.MyViewHolder>() {
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var ivImage: ImageView? = view.findViewById(R.id.ivProfile)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(mContext).inflate(R.layout.row_activity_adtc_offers, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return atdcOfferslist.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model: ATDCOffersModel = atdcOfferslist[position]
        // The non-null assertion throws if the row layout has no view with id ivProfile; the empty
        // RequestOptions adds no placeholder or caching rules.
        Glide.with(mContext).load(model.getImage()).apply(RequestOptions()).into(holder.ivImage!!)

        // The lambda captures the position from bind time, so the listener gets the index the row
        // had when it was last bound.
        holder.ivImage!!.setOnClickListener {
            onItemClickListener.onItemClick(position)
        }
    }
}

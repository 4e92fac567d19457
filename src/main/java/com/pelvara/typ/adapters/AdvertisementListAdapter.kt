/*
 * Manages a mutable list of advertisements with a pagination footer. add and addAll append entries
 * and report each insertion. addLoadingFooter appends a blank AdvertisementListModel and sets
 * isLoadingAdded, and removeLoadingFooter drops the last entry again. getItemViewType treats the
 * last entry as the footer only while the flag is set, so the footer must be removed before the
 * next page is added. Otherwise a new entry is drawn as the spinner and the blank placeholder as
 * an ad. Each data row loads its image with Glide, and the row height depends on isFullScreen.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.AdvertisementListModel
import com.pelvara.typ.viewholder.PaginationViewHolder

class AdvertisementListAdapter(
    private val mContext: Context,
    private val advertisementListModels: MutableList<AdvertisementListModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True while the last list entry is the blank placeholder added by addLoadingFooter.
     */
    private var isLoadingAdded = false

    val isEmpty: Boolean
        get() = itemCount == 0

    override fun getItemCount(): Int {
        return advertisementListModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // With 10 entries and the footer added, position 9 gives LOADING and positions 0 to 8 give
        // ITEM.
        return if (position == advertisementListModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        viewHolder = when (viewType) {
            ITEM -> {
                val itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_activity_advertisement_list, parent, false)
                MyViewHolder(itemView)
            }
            LOADING -> {
                val v2: View = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
            else -> {
                val v2: View = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(v2)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM) {
            val myViewHolder = holder as MyViewHolder
            val model = advertisementListModels[position]

            // Full-screen ads get a 450 px tall row with FIT_CENTER and centerInside, so the whole
            // image shows. Other ads get 200 px with FIT_XY, which stretches the image to fill the
            // row. Both skip the disk and memory caches, so the image is fetched again on every
            // bind.
            if (model.isFullScreen()){
                myViewHolder.ivImage.scaleType = ImageView.ScaleType.FIT_CENTER
                // The same params object is changed and then assigned back below. Setting
                // layoutParams makes the view request a new layout, so the new height takes
                // effect.
                val params = myViewHolder.llParent!!.layoutParams
                params.height = 450
                Glide.with(mContext).load(model.getImageUrl())
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.ic_dashboard_action_calendar)
                            .error(R.drawable.ic_dashboard_action_calendar)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .centerInside()
                            .skipMemoryCache(true)
                    )
                        .into(myViewHolder.ivImage)

                myViewHolder.llParent!!.layoutParams = params
            }else{
                myViewHolder.ivImage.scaleType = ImageView.ScaleType.FIT_XY
                val params = myViewHolder.llParent!!.layoutParams
                params.height = 200
                Glide.with(mContext).load(model.getImageUrl())
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.ic_dashboard_action_calendar)
                            .error(R.drawable.ic_dashboard_action_calendar)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                    )
                        .into(myViewHolder.ivImage)

                myViewHolder.llParent!!.layoutParams = params
            }

            // The lambda captures the bind-time position, so the listener gets the index the row
            // had when it was last bound.
            myViewHolder.llParent!!.setOnClickListener {
                onItemClickListener.onItemClick(position)
            }
        }
    }

    /**
     * The new entry is last, so its index is size - 1 after the add.
     */
    fun add(mc: AdvertisementListModel) {
        advertisementListModels.add(mc)
        notifyItemInserted(advertisementListModels.size - 1)
    }

    /**
     * Each entry goes through add, which sends one insertion notification per item rather than one
     * range notification.
     */
    fun addAll(mcList: List<AdvertisementListModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Finds the entry by equality with indexOf and removes only the first match. An entry that is
     * not in the list is ignored.
     */
    private fun remove(item: AdvertisementListModel?) {
        val position: Int = advertisementListModels.indexOf(item)
        if (position > -1) {
            advertisementListModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the flag first, then removes from the head one entry at a time, footer included, with
     * one removal notification each.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) remove(getItem(0))
    }

    /**
     * Calling this while a footer is already present does nothing, so at most one placeholder is
     * added.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(AdvertisementListModel())
        }
    }

    /**
     * Removes the last entry whatever it is, so the footer must still be the last entry when this
     * runs.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (advertisementListModels.size > 0) {
                val position: Int = advertisementListModels.size - 1
                val item: AdvertisementListModel = getItem(position)
                if (item != null) {
                    advertisementListModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    fun getItem(position: Int): AdvertisementListModel {
        return advertisementListModels[position]
    }

    /**
     * llParent is nullable, but binding asserts it is non-null, so the row layout must contain
     * llParent.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout?
        var ivImage: ImageView

        init {
            llParent = view.findViewById(R.id.llParent)
            ivImage = view.findViewById(R.id.ivImage)
        }
    }

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }
}

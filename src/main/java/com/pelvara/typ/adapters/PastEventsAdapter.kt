/*
 * Shows past events in a RecyclerView, with an optional progress row at the end for paged loading.
 * The caller's MutableList is kept and changed in place. While isLoadingAdded is true, its last
 * element is a blank EventsModel that getItemViewType reports as LOADING. removeLoadingFooter
 * therefore has to run before addAll appends the next page; otherwise the blank model stays
 * mid-list and the last real event is treated as the footer. Event rows show the name, start date
 * and time, and a photo, and report taps to the listener.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.EventsModel
import com.pelvara.typ.viewholder.PaginationViewHolder

class PastEventsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private val eventsModels: MutableList<EventsModel>
    /**
     * True exactly when the last list element is the blank footer model.
     */
    private var isLoadingAdded = false


    private val mContext: Context
    private val onItemClickListener: OnItemClickListener


    /**
     * The footer counts as an item, so a list holding only the progress row is not empty.
     */
    fun isEmpty(): Boolean {
        return itemCount == 0
    }

    constructor(mContext: Context, eventsModels: MutableList<EventsModel>, onItemClickListener: OnItemClickListener) : super() {
        this.eventsModels = eventsModels
        this.mContext = mContext
        this.onItemClickListener = onItemClickListener

    }

    override fun getItemCount(): Int {
        return eventsModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // With six events plus the footer, position 6 is LOADING and positions 0 to 5 are ITEM.
        return if (position == eventsModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater
        val viewHolder: RecyclerView.ViewHolder
        inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            ITEM -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_fragment_past_events, parent, false)
                viewHolder = MyViewHolder(view)

            }
            LOADING -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
            else -> {

                // Unknown view types fall back to a progress row holder.
                val view = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Footer rows are created but never bound.
        if (getItemViewType(position) == ITEM) {

            val myViewHolder = holder as MyViewHolder
            val eventsModel = eventsModels[position]

            myViewHolder.tvName?.apply { this.text = eventsModel.eventName }
            // startDateTime is passed twice to DateHelper.getFormattedDate. Both calls use the
            // same first pattern; the second pattern is a date pattern in the first call and a
            // time pattern in the second. The two results fill the two format arguments of the
            // string resource.
            myViewHolder.tvStartDate?.apply { this.text = mContext.resources.getString(R.string.str_date_time_question_dash_question,
                    DateHelper.getFormattedDate("dd/MM/yyyy hh:mm", "dd MMM yyyy", eventsModel.startDateTime),
                    DateHelper.getFormattedDate("dd/MM/yyyy hh:mm", "hh:mm a", eventsModel.startDateTime))
            }
            // Caching is off on disk and in memory, so the photo loads anew on every bind. The
            // events drawable shows while loading and on error, and ivProfile must exist or the !!
            // throws.
            Glide.with(mContext).load(eventsModel.eventPhotoPath)
                    .apply(
                            RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)

                                    .error(R.drawable.events)
                                    .placeholder(R.drawable.events)
                                    .transform(CenterInside())

                    )

                    .into(myViewHolder.ivProfile!!)

            // Reports the position captured when this row was bound.
            myViewHolder.llParent!!.setOnClickListener {
                onItemClickListener.onItemClick(position)
            }

        }
    }

    /**
     * Appends the event and notifies the new last index.
     */
    fun add(mc: EventsModel) {
        eventsModels.add(mc)
        notifyItemInserted(eventsModels.size - 1)
    }

    /**
     * Sends one insert notification per element.
     */
    fun addAll(mcList: List<EventsModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(item: EventsModel?) {
        val position = eventsModels.indexOf(item)
        if (position > -1) {
            eventsModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Resets the flag, then removes from the front one element per step, footer included, each
     * with its own notification.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * Repeated calls add at most one blank model.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(EventsModel())
        }
    }

    /**
     * Removes whatever element is last and clears the flag; has no effect without a footer or on
     * an empty list.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (eventsModels.size>0) {
                val position = eventsModels.size - 1
                val item = getItem(position)
                if (item != null) {
                    eventsModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    /**
     * The footer index returns the blank model; out-of-range positions throw.
     */
    fun getItem(position: Int): EventsModel {
        return eventsModels[position]
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var ivProfile: ImageView? = view.findViewById(R.id.ivProfile)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvStartDate: TextView? = view.findViewById(R.id.tvStartDate)

    }

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

}

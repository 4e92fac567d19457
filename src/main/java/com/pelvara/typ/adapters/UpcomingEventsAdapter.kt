/*
 * Backs a paged list of EventsModel rows, each showing the event name, its start date and time,
 * and a photo, with an optional loading row at the end. The loading row is an empty EventsModel
 * appended to the same list while isLoadingAdded is set. So it is counted by getItemCount, and
 * getItemViewType marks only the last position as LOADING while the flag holds. New pages belong
 * after removeLoadingFooter. Otherwise the placeholder is left mid-list as a blank event row and
 * the last real event is drawn as a progress bar.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.helpers.DateHelper
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.EventsModel
import com.pelvara.typ.viewholder.PaginationViewHolder

class UpcomingEventsAdapter(private val mContext: Context, private val eventsModels: MutableList<EventsModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set exactly while the final list entry is the placeholder from addLoadingFooter.
     */
    private var isLoadingAdded = false

    /**
     * The placeholder counts as an item here.
     */
    fun isEmpty(): Boolean {
        return itemCount == 0
    }

    override fun getItemCount(): Int {
        return eventsModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // With three events plus the footer the size is 4, so position 3 is LOADING and positions
        // 0 to 2 are ITEM.
        return if (position == eventsModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            ITEM -> {
                val itemView = LayoutInflater.from(mContext).inflate(R.layout.row_fragment_upcoming_events, parent, false)
                viewHolder = MyViewHolder(itemView)
            }
            LOADING -> {
                val view = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(view)
            }
        }
        // Each branch assigns viewHolder, so the non-null assertion always holds; unknown types
        // fall back to the progress row.
        return viewHolder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Progress rows need no binding; only event rows are filled in.
        if (getItemViewType(position) == ITEM) {
            val myViewHolder = holder as MyViewHolder
            val resultModel = eventsModels[position]
            if (myViewHolder.tvName != null)
                myViewHolder.tvName!!.text = resultModel.eventName
            if (myViewHolder.tvStartDate != null)
                // startDateTime is parsed twice with the pattern "dd/MM/yyyy hh:mm". It is printed
                // once as day, short month name and year, and once as 12-hour time with an AM/PM
                // marker, and the two results fill the placeholders of
                // str_date_time_question_dash_question.
                myViewHolder.tvStartDate!!.text = mContext.resources.getString(R.string.str_date_time_question_dash_question,
                        DateHelper.getFormattedDate("dd/MM/yyyy hh:mm", "dd MMM yyyy", resultModel.startDateTime),
                        DateHelper.getFormattedDate("dd/MM/yyyy hh:mm", "hh:mm a", resultModel.startDateTime))
            // Both the disk and memory caches are skipped, so each bind fetches the photo anew.
            // The events drawable shows while loading and when the load fails, and CenterInside
            // scales a larger image down to fit without cropping.
            Glide.with(mContext).load(resultModel.eventPhotoPath).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.drawable.events).placeholder(R.drawable.events).transform(CenterInside())).into(myViewHolder.ivProfile!!)
            // Uses the position captured at this bind, which getItem maps back to the model.
            myViewHolder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
        }
    }

    fun add(mc: EventsModel) {
        eventsModels.add(mc)
        notifyItemInserted(eventsModels.size - 1)
    }

    fun addAll(mcList: List<EventsModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(item: EventsModel?) {
        // Removes the first entry equal to item; if none matches, nothing is changed or notified.
        val position = eventsModels.indexOf(item)
        if (position > -1) {
            eventsModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // Resetting the flag first means the placeholder is removed like any other row, each
        // removal notified from the front.
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        // Does nothing if the footer is already present.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(EventsModel())
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (eventsModels.isNotEmpty()) {
                // The last entry is removed on the strength of the flag alone, so this relies on
                // the footer still being the final element.
                val position = eventsModels.size - 1
                val item = getItem(position)
                if (item != null) {
                    eventsModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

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

/*
 * Backs a paged list of JobsModel rows that can end in a loading row. That row is an empty
 * JobsModel appended to the same list while isLoadingAdded is set. So getItemCount counts it, and
 * getItemViewType reports LOADING for the last position only while the flag holds. The footer must
 * be removed before the next page goes to addAll. Otherwise the placeholder stays mid-list as a
 * blank job row and the last real job is drawn as a progress bar.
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
import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.JobsModel
import com.pelvara.typ.viewholder.PaginationViewHolder

class PostedJobsAdapter(private val mContext: Context, private val jobsModels: MutableList<JobsModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True exactly while the list's last entry is the placeholder added by addLoadingFooter.
     */
    private var isLoadingAdded = false

    /**
     * The footer counts too, so a list holding only the placeholder is not empty.
     */
    fun isEmpty(): Boolean {
        return itemCount == 0
    }

    override fun getItemCount(): Int {
        return jobsModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // With five jobs plus the footer the size is 6, so only position 5 is LOADING; with the
        // flag cleared, all six positions are ITEM.
        return if (position == jobsModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            ITEM -> {
                val itemView = LayoutInflater.from(mContext).inflate(R.layout.row_fragment_posted_jobs, parent, false)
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
        // Every branch assigns viewHolder, so this never throws, and any unknown type gets the
        // progress row.
        return viewHolder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows stay as inflated; only job rows get text and a click handler.
        if (getItemViewType(position) == ITEM) {
            val myViewHolder = holder as MyViewHolder
            val resultModel = jobsModels[position]
            if (myViewHolder.tvTitle != null)
                myViewHolder.tvTitle!!.text = resultModel.jobTitle
            if (myViewHolder.tvDescription != null)
                myViewHolder.tvDescription!!.text = resultModel.description
            myViewHolder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }
        }
    }

    fun add(mc: JobsModel) {
        jobsModels.add(mc)
        notifyItemInserted(jobsModels.size - 1)
    }

    fun addAll(mcList: List<JobsModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(item: JobsModel?) {
        // indexOf finds the first equal entry, so with duplicate models the earliest one is
        // removed; an absent item changes nothing.
        val position = jobsModels.indexOf(item)
        if (position > -1) {
            jobsModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is cleared first, and the footer, if present, goes with the rest, one
        // notifyItemRemoved per row from the front.
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        // A second call while the footer is shown adds nothing.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(JobsModel())
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (jobsModels.isNotEmpty()) {
                // Drops whatever is last, relying on the flag meaning that the footer is the final
                // entry.
                val position = jobsModels.size - 1
                val item = getItem(position)
                if (item != null) {
                    jobsModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    fun getItem(position: Int): JobsModel {
        return jobsModels[position]
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var ivProfile: ImageView? = view.findViewById(R.id.ivProfile)
        var tvTitle: TextView? = view.findViewById(R.id.tvTitle)
        var tvDescription: TextView? = view.findViewById(R.id.tvDescription)
    }

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

}

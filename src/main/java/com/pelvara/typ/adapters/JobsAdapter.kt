/*
 * Feeds a RecyclerView with job rows showing title and description, plus an optional trailing
 * progress-bar row while more pages load. The footer is an empty JobsModel appended to jobsModels
 * with isLoadingAdded set. getItemViewType treats only the last position as LOADING while the flag
 * is on. Paging callers add the footer while a request runs, remove it when results come back,
 * then call addAll, so the footer never sits in front of real rows.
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

class JobsAdapter(
    private val mContext: Context,
    private val jobsModels: MutableList<JobsModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * Marks that the last list element is the placeholder footer rather than a job.
     */
    private var isLoadingAdded = false

    val isEmpty: Boolean
        get() = itemCount == 0


    override fun getItemCount(): Int {
        return jobsModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 3 entries and the flag set, position 2 is LOADING. Once the flag is
        // cleared, the same position binds as a job.
        return if (position == jobsModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // Unknown view types also get the progress-bar row, so a holder is always returned.
        when (viewType) {
            ITEM -> {
                val v = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_fragment_jobs, parent, false)
                viewHolder = MyViewHolder(v)
            }

            LOADING -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }

            else -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
        }
        return viewHolder
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {
                // The cast holds because ITEM holders are only created as MyViewHolder.
                val myViewHolder = holder as MyViewHolder?
                val model = jobsModels[position]
                myViewHolder!!.tvName?.text = model.jobTitle
                myViewHolder.tvDescription?.text = model.description

                // The click reports the position captured at bind time.
                myViewHolder.llParent!!.setOnClickListener(View.OnClickListener {
                    onItemClickListener.onItemClick(position)
                })

            }

            // The footer row binds no data.
            LOADING -> {}
        }
    }

    /**
     * Appends and notifies one inserted slot. Remove the footer beforehand so it remains the last
     * element.
     */
    fun add(mc: JobsModel) {
        jobsModels.add(mc)
        notifyItemInserted(jobsModels.size - 1)
    }

    fun addAll(mcList: MutableList<JobsModel>) {
        // One insert notification per element.
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(item: JobsModel) {
        // Finds the first equal element. A missing item leaves the list and the notifications
        // untouched.
        val position = jobsModels.indexOf(item)
        if (position > -1) {
            jobsModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // Clearing the flag first lets the loop below delete a lingering footer like any other
        // row.
        isLoadingAdded = false
        // Repeatedly removes index 0 until nothing is left.
        while (itemCount > 0) remove(getItem(0))
    }

    fun addLoadingFooter() {
        // Guards against stacking two footers.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(JobsModel())
        }
    }

    fun removeLoadingFooter() {
        // Acts only while the flag is set, so the last real job is never removed by mistake.
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (jobsModels.size > 0 && getItem(jobsModels.size - 1) != null) {
                val position = jobsModels.size - 1
                jobsModels.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    fun getItem(position: Int): JobsModel {
        return jobsModels[position]
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var llParent: LinearLayout? = null
        /**
         * Looked up from the layout but never set during binding.
         */
        var ivProfile: ImageView? = null
        var tvName: TextView? = null
        var tvDescription: TextView? = null

        init {
            llParent = view.findViewById<View>(R.id.llParent) as LinearLayout?
            ivProfile = view.findViewById<View>(R.id.ivProfile) as ImageView?
            tvName = view.findViewById<View>(R.id.tvName) as TextView?
            tvDescription = view.findViewById<View>(R.id.tvDescription) as TextView?
        }
    }

}

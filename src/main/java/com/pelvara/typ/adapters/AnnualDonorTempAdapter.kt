/*
 * Drives a RecyclerView of annual donors from a caller-owned mutable list of AnnualDonorListModel,
 * using the row_fragment_annual_donor_temp layout whose clickable root is a LinearLayout. Paging
 * works by appending a blank model as a loading footer: isLoadingAdded makes getItemViewType treat
 * the last index as LOADING, and onCreateViewHolder then inflates a progress bar row for it.
 * Callers add a page with addAll, show the footer with addLoadingFooter, and drop it with
 * removeLoadingFooter before the next page is appended. A click listener is required, and it is
 * told the bound position of a tapped row.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.AnnualDonorListModel
import com.pelvara.typ.utils.Utils
import com.pelvara.typ.viewholder.PaginationViewHolder

class AnnualDonorTempAdapter(private val mContext: Context, private val annualDonorListModels: MutableList<AnnualDonorListModel>, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Marks that the last list element is the blank footer rather than a donor.
     */
    private var isLoadingAdded = false
    val isEmpty: Boolean
        get() = itemCount == 0

    override fun getItemCount(): Int {
        return annualDonorListModels.size
    }

    // return which item
    override fun getItemViewType(position: Int): Int {
        // For 3 elements with the flag set, position 2 is LOADING; once the flag is cleared the
        // same position counts as ITEM.
        return if (position == annualDonorListModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            ITEM -> {
                // item view
                val viewItem = LayoutInflater.from(mContext).inflate(R.layout.row_fragment_annual_donor_temp, parent, false)
                MyViewHolder(viewItem)
            }
            LOADING -> {
                val viewLoading = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(viewLoading)
            }
            else -> {
                val viewError = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                PaginationViewHolder(viewError)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {
                val model = annualDonorListModels[position]
                // onCreateViewHolder builds a MyViewHolder for every ITEM type, and this cast
                // depends on that.
                val holderRow = holder as MyViewHolder
                holderRow.tvName?.text = model.name
                // A blank amount string skips the formatter and leaves the field empty.
                holderRow.tvAmount?.text = if (model.amount.isNotEmpty()) Utils.getFormattedAmount(model.amount) else ""
                // A layout without llParent makes this assertion throw; the lambda keeps the
                // position passed into this bind.
                holderRow.llParent!!.setOnClickListener {
                    onItemClickListener.onItemClick(
                        position
                    )
                }
            }
            LOADING -> {
            }
        }
    }

    /*
    Helpers
    _________________________________________________________________________________________________
     */
    fun add(mc: AnnualDonorListModel) {
        annualDonorListModels.add(mc)
        // After the add, the new element sits at index size minus one, and that index is the one
        // reported.
        notifyItemInserted(annualDonorListModels.size - 1)
    }

    fun addAll(mcList: List<AnnualDonorListModel>) {
        // Reports one insertion per element rather than a single range change.
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(item: AnnualDonorListModel?) {
        // indexOf finds the first equal element, and an element that is not found leaves the list
        // untouched.
        val position = annualDonorListModels.indexOf(item)
        if (position > -1) {
            annualDonorListModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        isLoadingAdded = false
        // The loop always takes the element now at index 0 and reports removal at position 0, so
        // the footer goes along with the rest.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(AnnualDonorListModel())
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // The footer is assumed to be last, so appending before this call would remove a donor
            // instead.
            val position = annualDonorListModels.size - 1
            if (position >= 0) {
                val result = getItem(position)
                if (result != null) {
                    annualDonorListModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    fun getItem(position: Int): AnnualDonorListModel {
        return annualDonorListModels[position]
    }

    /*
    View Holders
    _________________________________________________________________________________________________
     */
    /**
     * Main list's content ViewHolder
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holds the row's views, looked up once; text views are set through safe calls, so a
         * missing one is skipped.
         */
        var llParent: LinearLayout?
        var tvName: TextView?
        var tvAmount: TextView?

        init {
            llParent = view.findViewById(R.id.llParent)
            tvName = view.findViewById(R.id.tvName)
            tvAmount = view.findViewById(R.id.tvAmount)
        }
    }

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }
}

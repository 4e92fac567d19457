/*
 * Shows a paged list of annual donors in a RecyclerView, one row per AnnualDonorListModel in a
 * list that the caller passes in and this adapter then edits in place. While a page loads,
 * addLoadingFooter appends a blank model and sets isLoadingAdded, so getItemViewType reports the
 * last position as LOADING and a progress row is drawn there. removeLoadingFooter has to run
 * before the next page goes in through addAll, because it drops whatever element sits at the last
 * index. Each change to the list is followed by the matching notifyItem call, which keeps the view
 * in step with the data.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.AnnualDonorListModel
import com.pelvara.typ.utils.Utils
import com.pelvara.typ.viewholder.PaginationViewHolder

class AnnualDonorAdapter(private val mContext: Context, private val annualDonorListModels: MutableList<AnnualDonorListModel>, private val onItemClickListener: OnItemClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True only while the blank footer model sits at the end of the list, and it is what turns
     * that last position into a LOADING row.
     */
    private var isLoadingAdded = false
    /**
     * The footer counts toward itemCount, so a list that holds only the footer is not empty.
     */
    val isEmpty: Boolean
        get() = itemCount == 0

    override fun getItemCount(): Int {
        return annualDonorListModels.size
    }

    // return which item
    override fun getItemViewType(position: Int): Int {
        // With the flag set and 5 elements, position 4 gives LOADING and positions 0 to 3 give
        // ITEM; without the flag all 5 give ITEM.
        return if (position == annualDonorListModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // Any view type other than ITEM, LOADING included, gets the progress bar row.
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            ITEM -> {
                // item view
                val viewItem = LayoutInflater.from(mContext).inflate(R.layout.row_fragment_annual_donor, parent, false)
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
                val holderRow = holder as MyViewHolder
                holderRow.tvName?.text = model.name
                // An amount with no characters is shown blank and is not passed to
                // Utils.getFormattedAmount.
                holderRow.tvAmount?.text = if (model.amount.isNotEmpty()) Utils.getFormattedAmount(model.amount) else ""
                // The row layout must provide rlParent, or the non-null assertion throws. The
                // listener gets the position captured when this row was bound, and nothing is
                // called if no listener was given.
                holderRow.llParent!!.setOnClickListener {
                    onItemClickListener?.onItemClick(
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
        notifyItemInserted(annualDonorListModels.size - 1)
    }

    fun addAll(mcList: List<AnnualDonorListModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    private fun remove(item: AnnualDonorListModel?) {
        val position = annualDonorListModels.indexOf(item)
        if (position > -1) {
            annualDonorListModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is reset first, so a footer that is present is removed as an ordinary element.
        isLoadingAdded = false
        // Each pass removes whatever now sits at index 0 and reports a removal at position 0,
        // until the list is empty.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The footer is a blank model with no data of its own; only its last place and the
            // flag mark it.
            add(AnnualDonorListModel())
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // The last element is taken to be the footer, so nothing may be appended between
            // addLoadingFooter and this call.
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
         * Views are found once per holder, so binding does not search the layout again.
         */
        var llParent: RelativeLayout?
        var tvName: TextView?
        var tvAmount: TextView?

        init {
            llParent = view.findViewById(R.id.rlParent)
            tvName = view.findViewById(R.id.tvName)
            tvAmount = view.findViewById(R.id.tvAmount)
        }
    }

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }
}

/*
 * Lists ATDC centres with name, address and mobile number from a read-only list. View types split
 * data rows from a pagination progress row. A position is a progress row only when it is the last
 * entry and isLoadingAdded is true. Tapping the contact text passes the row position to the
 * OnItemClickListener.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.ATDCListModel
import com.pelvara.typ.viewholder.PaginationViewHolder

class ATDCListAdapter(
    private val mContext: Context,
    private val atdcListModels: List<ATDCListModel>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * When true, the last list entry is drawn as the progress row instead of a centre.
     */
    private var isLoadingAdded = false

    val isEmpty: Boolean
        get() = itemCount == 0

    override fun getItemCount(): Int {
        return atdcListModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // With 5 entries and the flag set, position 4 gives LOADING and positions 0 to 3 give
        // ITEM; with an empty list, size - 1 is -1, so nothing matches.
        return if (position == atdcListModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        // Any view type other than ITEM falls back to the progress-bar layout, so an unknown type
        // still gets a holder.
        viewHolder = when (viewType) {
            ITEM -> {
                val itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_activity_atdc_list, parent, false)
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
        // Only data rows are bound. The cast holds because onCreateViewHolder always builds a
        // MyViewHolder for ITEM, and the progress row needs no data.
        if (getItemViewType(position) == ITEM) {
            val myViewHolder = holder as MyViewHolder
            val model = atdcListModels[position]

            myViewHolder.tvCenterName?.text = model.getCenterName()
            myViewHolder.tvAddress?.text = model.getAddress()
            myViewHolder.tvContact?.text = model.getMobileNumber()
            myViewHolder.tvContact?.setOnClickListener {
                onItemClickListener.onItemClick(position)
            }
        }
    }

    /**
     * Indexes the list directly, so a position outside 0 until size throws
     * IndexOutOfBoundsException.
     */
    fun getItem(position: Int): ATDCListModel {
        return atdcListModels[position]
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvCenterName: TextView? = view.findViewById(R.id.tvCenterName)
        var tvAddress: TextView? = view.findViewById(R.id.tvAddress)
        var tvContact: TextView? = view.findViewById(R.id.tvContact)
    }

    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

}

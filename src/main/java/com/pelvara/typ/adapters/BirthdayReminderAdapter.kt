/*
 * Lists birthday reminders in a RecyclerView from a mutable list of BirthDayReminderModel that the
 * caller owns and this adapter edits in place, with call and SMS buttons on each row. A blank
 * model appended by addLoadingFooter, together with isLoadingAdded, makes the last position a
 * LOADING row that shows a progress bar. removeLoadingFooter removes the last element, so it has
 * to be called before more reminders are added. Taps on either button reach
 * OnBirthDayItemClickListener as the row's bound position, and the listener decides what to do
 * with it.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnBirthDayItemClickListener
import com.pelvara.typ.models.BirthDayReminderModel
import com.pelvara.typ.viewholder.PaginationViewHolder

class BirthdayReminderAdapter(private val mContext: Context, private val birthDayReminderModels: MutableList<BirthDayReminderModel>,
                               private val onItemClickListener: OnBirthDayItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set while the blank footer model occupies the final index, which makes that index render as
     * LOADING.
     */
    private var isLoadingAdded = false

    /**
     * The footer model counts here, so a list showing only the progress row is not empty.
     */
    val isEmpty: Boolean
        get() = itemCount == 0

    override fun getItemCount(): Int {
        return birthDayReminderModels.size
    }

    // return which item
    override fun getItemViewType(position: Int): Int {
        // With 4 elements and the flag set, position 3 gives LOADING and positions 0 to 2 give
        // ITEM.
        return if (position == birthDayReminderModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // Every view type other than ITEM falls back to the progress bar row, the same one LOADING
        // uses.
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            ITEM -> {
                // item view
                val viewItem = LayoutInflater.from(mContext).inflate(R.layout.row_fragment_birthday_reminder, parent, false)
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
                val model = birthDayReminderModels[position]
                // onCreateViewHolder returns a MyViewHolder for ITEM, and this cast relies on
                // that.
                val holderRow = holder as MyViewHolder
                holderRow.tvName?.text = model.text
                // The row shows text in tvName, and the model name goes to tvType, which is
                // visible only when type is 0. The visibility is set on every bind because holders
                // are reused, so a hidden tvType from an earlier row would otherwise stay hidden.
                holderRow.tvType?.visibility = if (model.type == 0) View.VISIBLE else View.GONE
                holderRow.tvType?.text = model.name
                // With no mobile number both buttons are hidden but keep their space (INVISIBLE,
                // not GONE). Both branches set visibility because a recycled row may carry the
                // state of the previous reminder.
                if(model.mobileNo.isEmpty()) {
                    holderRow.btnCall?.visibility = View.INVISIBLE
                    holderRow.btnSms?.visibility = View.INVISIBLE
                }
                else {
                    holderRow.btnCall?.visibility = View.VISIBLE
                    holderRow.btnSms?.visibility = View.VISIBLE
                }

                // The listeners are attached whatever the visibility, and each one reports the
                // position captured at this bind.
                holderRow.btnCall?.setOnClickListener {
                    onItemClickListener.onCallItemClick(
                        position
                    ) }
                holderRow.btnSms?.setOnClickListener { onItemClickListener.onSmsItemClick(
                    position
                ) }
            }
            LOADING -> {
            }
        }
    }

    /*
    Helpers
    _________________________________________________________________________________________________
     */
    fun add(mc: BirthDayReminderModel) {
        birthDayReminderModels.add(mc)
        // The appended element is at index size minus one, and that index is what RecyclerView is
        // told about.
        notifyItemInserted(birthDayReminderModels.size - 1)
    }

    fun addAll(mcList: List<BirthDayReminderModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Removes the first element equal to the one given, and does nothing if it is absent.
     */
    private fun remove(item: BirthDayReminderModel?) {
        val position = birthDayReminderModels.indexOf(item)
        if (position > -1) {
            birthDayReminderModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is cleared before the loop, so the footer is removed like any other element.
        isLoadingAdded = false
        // Each pass removes index 0 and notifies position 0, until itemCount reaches 0.
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            // The footer is a default model; only its last place and the flag set it apart from
            // real reminders.
            add(BirthDayReminderModel())
        }
    }

    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            // Whatever is last is removed as the footer, so reminders must not be appended while
            // it is shown.
            val position = birthDayReminderModels.size - 1
            if (position >= 0) {
                val result = getItem(position)
                if (result != null) {
                    birthDayReminderModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    fun getItem(position: Int): BirthDayReminderModel {
        return birthDayReminderModels[position]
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
         * The row's views are looked up once per holder and left nullable; they are used through
         * safe calls in onBindViewHolder.
         */
        var tvName: TextView?
        var btnCall: Button?
        var btnSms: Button?
        var tvType: TextView?

        init {
            tvName = view.findViewById(R.id.tvName)
            btnCall = view.findViewById(R.id.btnCall)
            btnSms = view.findViewById(R.id.btnSms)
            tvType = view.findViewById(R.id.tvType)
        }
    }

    companion object {
        /**
         * ITEM and LOADING are the view type codes returned by getItemViewType and switched on in
         * onCreateViewHolder and onBindViewHolder.
         */
        private const val ITEM = 0
        private const val LOADING = 1
    }
}

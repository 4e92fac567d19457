/*
 * Feeds a RecyclerView with committee member rows plus an optional trailing progress-bar row for
 * paging. The footer has no separate slot. addLoadingFooter appends an empty CommitteeModel to the
 * same list and sets isLoadingAdded, and getItemViewType reports LOADING only for the last
 * position while that flag is set. Callers page by adding the footer while fetching, removing it
 * when results arrive, then calling addAll. Each list change is followed by a matching single-row
 * notify call.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnCommitteeItemClickListener
import com.pelvara.typ.models.CommitteeModel
import com.pelvara.typ.viewholder.PaginationViewHolder

class CommitteeAdapter(
    private val mContext: Context,
    private val memberListModels: MutableList<CommitteeModel>,
    private val onItemClickListener: OnCommitteeItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes. ITEM rows get MyViewHolder and LOADING rows get PaginationViewHolder, and
     * onBindViewHolder casts based on these.
     */
    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

    /**
     * True while the list's last element is the placeholder footer. It guards against appending a
     * second footer or removing a real row as if it were the footer.
     */
    private var isLoadingAdded = false

    val isEmpty: Boolean
        get() = itemCount == 0


    override fun getItemCount(): Int {
        return memberListModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with 5 entries and the flag set, position 4 is LOADING and positions 0 to 3 are
        // ITEM. With the flag clear, all five are ITEM.
        return if (position == memberListModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // Any unexpected view type falls back to the progress-bar row, so a holder is always
        // returned.
        when (viewType) {
            ITEM -> {
                val v = LayoutInflater.from(mContext)
                    .inflate(R.layout.row_activity_committee, parent, false)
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
                // The cast holds because the ITEM type is only ever created as MyViewHolder in
                // onCreateViewHolder.
                val myViewHolder = holder as MyViewHolder?
                val model = memberListModels[position]
                myViewHolder!!.tvName?.text = model.name
                myViewHolder.tvDesignation?.text = model.designationType
                myViewHolder.tvMobile?.text = model.mobileNo
                // Row numbers are one-based, so position 0 shows 1.
                myViewHolder.tvNumber?.text = (position + 1).toString()

                // Caching is off both in memory and on disk, so the image is fetched again on
                // every bind. The logo shows while loading and when loading fails.
                Glide.with(mContext)
                    .load(model.image)
                    .apply(
                        RequestOptions()
                            .transform(CircleCrop())
                            .placeholder(R.drawable.logo)
                            .error(R.drawable.logo)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                    )
                    .into(myViewHolder.ivImage)

                // Each listener receives the position captured when this row was bound, which
                // reflects the list order at that moment.
                myViewHolder.llParent!!.setOnClickListener(View.OnClickListener {
                    onItemClickListener.onItemClick(position)
                })

                myViewHolder.btnCall!!.setOnClickListener(View.OnClickListener {
                    onItemClickListener.onCallItemClick(position)
                })


                myViewHolder.btnSms!!.setOnClickListener(View.OnClickListener {
                    onItemClickListener.onSmsItemClick(position)

                })


            }

            // The footer row binds no data.
            LOADING -> {}
        }
    }

    /**
     * Appends at the end and notifies only that slot. If the footer is present, call
     * removeLoadingFooter first, so the footer stays last where getItemViewType expects it.
     */
    fun add(mc: CommitteeModel) {
        memberListModels.add(mc)
        notifyItemInserted(memberListModels.size - 1)
    }

    /**
     * Each element triggers its own insert notification, so a list of n items sends n
     * notifications.
     */
    fun addAll(mcList: MutableList<CommitteeModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Removes the first element equal to item and does nothing when it is absent.
     */
    private fun remove(item: CommitteeModel) {
        val position = memberListModels.indexOf(item)
        if (position > -1) {
            memberListModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun clear() {
        // The flag is cleared first, so a footer still in the list is removed by the loop below as
        // an ordinary row.
        isLoadingAdded = false
        // Always removes index 0 and repeats until the list is empty, sending one removal
        // notification per row.
        while (itemCount > 0) remove(getItem(0))
    }

    fun addLoadingFooter() {
        // Only one footer is appended, however often this is called.
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(CommitteeModel())
        }
    }

    fun removeLoadingFooter() {
        // Drops the last element only while the flag marks it as the footer, so a second call does
        // nothing.
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (memberListModels.size > 0 && getItem(memberListModels.size - 1) != null) {
                val position = memberListModels.size - 1
                memberListModels.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside the list.
     */
    fun getItem(position: Int): CommitteeModel {
        return memberListModels[position]
    }

    /**
     * Looks up the row's views once at creation, so each later bind reuses them.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var llParent: LinearLayout? = null
        /**
         * Unlike its neighbours, this view is declared non-null and assigned without a cast. Glide
         * loads into it directly.
         */
        var ivImage: ImageView
        var tvDesignation: TextView? = null
        var tvName: TextView? = null
        var tvMobile: TextView? = null
        var tvNumber: TextView? = null
        var btnSms: Button? = null
        var btnCall: Button? = null

        init {
            llParent = view.findViewById<View>(R.id.llParent) as LinearLayout?
            ivImage = view.findViewById(R.id.ivImage)
            tvDesignation = view.findViewById<View>(R.id.tvDesignation) as TextView?
            tvName = view.findViewById<View>(R.id.tvName) as TextView?
            tvMobile = view.findViewById<View>(R.id.tvMobile) as TextView?
            tvNumber = view.findViewById<View>(R.id.tvNumber) as TextView?
            btnSms = view.findViewById<View>(R.id.btnSms) as Button?
            btnCall = view.findViewById<View>(R.id.btnCall) as Button?
        }
    }

}

/*
 * Shows members in a RecyclerView, with an optional progress row at the end for paged loading. The
 * caller's MutableList is kept by reference and changed in place by add, clear and the footer
 * methods, and each change sends the matching notifyItem call. The footer is a blank
 * MemberListModel appended to that list while isLoadingAdded is true, so getItemViewType maps the
 * last position to LOADING and onBindViewHolder leaves that row unbound. removeLoadingFooter
 * therefore has to run before addAll appends the next page. Otherwise the blank model stays
 * mid-list and the last real member is treated as the footer.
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
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnMemberItemClickListener
import com.pelvara.typ.models.MemberListModel
import com.pelvara.typ.viewholder.PaginationViewHolder

class MemberListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Holds the real members and, while isLoadingAdded is true, one trailing blank model for the
     * progress row; it is the same list object the caller passed in.
     */
    private val memberListModels: MutableList<MemberListModel>
    /**
     * True exactly when the last list element is the blank footer model; it is set and cleared
     * only in addLoadingFooter, removeLoadingFooter and clear.
     */
    private var isLoadingAdded = false


    private val mContext: Context
    private val onMemberItemClickListener: OnMemberItemClickListener


    /**
     * Counts the footer as an item, so a list holding only the progress row is not reported empty.
     */
    fun isEmpty(): Boolean {
        return itemCount == 0
    }

    constructor(mContext: Context, memberListModels: MutableList<MemberListModel>, onMemberItemClickListener: OnMemberItemClickListener) : super() {
        this.memberListModels = memberListModels
        this.mContext = mContext
        this.onMemberItemClickListener = onMemberItemClickListener

    }

    override fun getItemCount(): Int {
        return memberListModels.size
    }

    override fun getItemViewType(position: Int): Int {
        // With ten members plus the footer, size is 11, so position 10 gives LOADING and positions
        // 0 to 9 give ITEM; with the flag false, every position is ITEM.
        return if (position == memberListModels.size - 1 && isLoadingAdded) LOADING else ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater
        val viewHolder: RecyclerView.ViewHolder
        inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            ITEM -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_member_list, parent, false)
                viewHolder = MyViewHolder(view)

            }
            LOADING -> {
                val v2 = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(v2)
            }
            else -> {

                // Any unknown view type also gets a progress row holder.
                val view = inflater.inflate(R.layout.row_pagination_progress_bar, parent, false)
                viewHolder = PaginationViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The footer row gets no binding.
        if (getItemViewType(position) == ITEM) {

            val myViewHolder = holder as MyViewHolder
            // Only reached for ITEM positions, so this never picks up the blank footer model.
            val memberListModel = memberListModels[position]

            myViewHolder.tvName?.apply { this.text = "${memberListModel.fName} ${memberListModel.lName}" }
            myViewHolder.tvUserType?.apply { this.text = memberListModel.userType }
            // tvArea shows the mobile number.
            myViewHolder.tvArea?.apply { this.text = memberListModel.mobileNo }
            myViewHolder.tvMemberShipNo?.apply { this.text = mContext.resources.getString(R.string.str_membership_no,memberListModel.membershipNo) }
            // mobileNo must not be null here, or the !! throws. An empty number hides both contact
            // buttons and the number text. The else branch shows them again because holders are
            // recycled from rows that may have hidden them.
            if(memberListModel.mobileNo!!.isEmpty()){
                myViewHolder.btnWhatsapp?.apply { this.visibility=View.INVISIBLE }
                myViewHolder.btnCall?.apply { this.visibility=View.INVISIBLE }
                myViewHolder.tvArea?.apply { this.visibility=View.GONE }

            }else{
                myViewHolder.btnWhatsapp?.apply { this.visibility=View.VISIBLE }
                myViewHolder.btnCall?.apply { this.visibility=View.VISIBLE }
                myViewHolder.tvArea?.apply { this.visibility=View.VISIBLE }

            }

            // Loads the profile picture cropped to a circle, with the logo drawable shown while
            // loading and on failure; disk and memory caching are both off, so the image is
            // fetched anew on each bind.
            Glide.with(mContext)
                    .load(memberListModel.profilePicPath)
                    .apply(RequestOptions()
                            .transform(CircleCrop()
                            )
                            .placeholder(R.drawable.logo)
                            .error(R.drawable.logo)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                    )
                    .into(myViewHolder.ivImage);

            // Each listener reports the position captured when this row was bound, and each of the
            // three taps goes to its own method on the same listener.
            myViewHolder.llParent!!.setOnClickListener { onMemberItemClickListener.onItemClick(position) }
            myViewHolder.btnCall!!.setOnClickListener { onMemberItemClickListener.onCallItemClick(position) }
            myViewHolder.btnWhatsapp!!.setOnClickListener { onMemberItemClickListener.onWhatsappItemClick(position) }

        }

    }

    /**
     * Appends at the end and notifies that single index; for example, when size becomes 4, index 3
     * is notified.
     */
    fun add(mc: MemberListModel) {
        memberListModels.add(mc)
        notifyItemInserted(memberListModels.size - 1)
    }

    /**
     * Each element goes through add, so one insert notification is sent per element.
     */
    fun addAll(mcList: List<MemberListModel>) {
        for (mc in mcList) {
            add(mc)
        }
    }

    /**
     * Finds the item with indexOf and does nothing when it is absent.
     */
    private fun remove(item: MemberListModel?) {
        val position = memberListModels.indexOf(item)
        if (position > -1) {
            memberListModels.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /**
     * Clears the flag first, then removes from the front one element at a time, so each removal
     * sends its own notification; the footer model goes along with the members.
     */
    fun clear() {
        isLoadingAdded = false
        while (itemCount > 0) {
            remove(getItem(0))
        }
    }

    /**
     * Ignores repeated calls while a footer is present, so at most one blank model is appended.
     */
    fun addLoadingFooter() {
        if (!isLoadingAdded) {
            isLoadingAdded = true
            add(MemberListModel())
        }
    }

    /**
     * Drops the last list element and clears the flag; does nothing when no footer was added or
     * the list is empty.
     */
    fun removeLoadingFooter() {
        if (isLoadingAdded) {
            isLoadingAdded = false
            if (memberListModels.size>0) {
                val position = memberListModels.size - 1
                val item = getItem(position)
                if (item != null) {
                    memberListModels.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
        }
    }

    /**
     * Indexes straight into the list, so the footer position returns the blank model and an
     * out-of-range position throws.
     */
    fun getItem(position: Int): MemberListModel {
        return memberListModels[position]
    }

    /**
     * Looks up the row views once per holder. All fields except ivImage are nullable; binding uses
     * safe calls for the text views but !! for the parent layout and both buttons.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var llParent: LinearLayout? = view.findViewById(R.id.llParent)
        var ivImage: ImageView = view.findViewById(R.id.ivImage)
        var tvName: TextView? = view.findViewById(R.id.tvName)
        var tvUserType: TextView? = view.findViewById(R.id.tvUserType)
        var tvArea: TextView? = view.findViewById(R.id.tvArea)
        var tvMemberShipNo: TextView? = view.findViewById(R.id.tvMemberShipNo)
        var btnCall: Button? = view.findViewById(R.id.btnCall)
        var btnWhatsapp: ImageView? = view.findViewById(R.id.whatsappbtn)

    }

    /**
     * View type codes.
     */
    companion object {
        private const val ITEM = 0
        private const val LOADING = 1
    }

}

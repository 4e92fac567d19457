/*
 * Shows a fixed list of notifications in a RecyclerView, using one row layout and one holder type.
 * The adapter only reads the list it is given and has no methods that change it. Binding sets no
 * row content; it only attaches a click handler that passes the row position to the listener.
 */
package com.pelvara.typ.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelvara.typ.R
import com.pelvara.typ.interfaces.OnItemClickListener
import com.pelvara.typ.models.NotificationsModel

class NotificationsAdapter : RecyclerView.Adapter<NotificationsAdapter.MyViewHolder>{
    private val notificationsModels: List<NotificationsModel>

    private val mContext: Context
    private val onItemClickListener: OnItemClickListener


    constructor(mContext: Context, notificationsModels: List<NotificationsModel>, onItemClickListener: OnItemClickListener ) : super() {
        this.notificationsModels = notificationsModels
        this.mContext = mContext
        this.onItemClickListener = onItemClickListener

    }

    override fun getItemCount(): Int {
        return notificationsModels.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationsAdapter.MyViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.row_activity_notifications, parent, false)

        return MyViewHolder(view)
    }
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val mcModel = notificationsModels[position]

        // llParent must exist in the row layout, or the !! throws when the row is bound.
        holder.llParent!!.setOnClickListener { onItemClickListener.onItemClick(position) }


    }

    /**
     * Indexes straight into the list, so an out-of-range position throws.
     */
    fun getItem(position: Int): NotificationsModel {
        return notificationsModels[position]
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var llParent: LinearLayout? = view.findViewById(R.id.llParent)

    }

}

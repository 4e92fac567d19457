package com.pelvara.typ.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of the loading footer row at the end of a paged list.
 */
class PaginationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

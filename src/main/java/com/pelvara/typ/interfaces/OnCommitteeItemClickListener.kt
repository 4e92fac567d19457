package com.pelvara.typ.interfaces

/**
 * Taps on a committee member's row and its call and SMS buttons.
 */
interface OnCommitteeItemClickListener {
    /**
     * Position is the row's index in the list the adapter shows.
     */
    fun onItemClick(position: Int)
    fun onCallItemClick(position: Int)
    fun onSmsItemClick(position: Int)
}

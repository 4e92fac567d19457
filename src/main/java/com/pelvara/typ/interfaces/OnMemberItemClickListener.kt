package com.pelvara.typ.interfaces

/**
 * Taps on a member's row and its call and WhatsApp buttons.
 */
interface OnMemberItemClickListener {
    /**
     * Position is the row's index in the list the adapter shows.
     */
    fun onItemClick(position: Int)
    fun onCallItemClick(position: Int)
    fun onWhatsappItemClick(position: Int)
}

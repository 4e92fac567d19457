package com.pelvara.typ.interfaces

/**
 * Taps on the call and SMS buttons of a birthday or anniversary row.
 */
interface OnBirthDayItemClickListener {
    /**
     * Position is the row's index in the list the adapter shows.
     */
    fun onCallItemClick(position: Int)
    fun onSmsItemClick(position: Int)
}

package com.pelvara.typ.interfaces

/**
 * Tap on the row (or the confirm button) at a position.
 */
interface OnItemClickListener {
    /**
     * ToastHelper's OK button also reports 0 here, which is no row.
     */
    fun onItemClick(position: Int)
}

package com.pelvara.typ.utils

import java.text.NumberFormat
import java.util.Locale

/**
 * Formatting of amounts for display.
 */
object Utils {

    /**
     * "125000" becomes "₹ 1,25,000"; text that is not a number is shown as it is.
     */
    fun getFormattedAmount(amount: String): String {
        val value = amount.toDoubleOrNull() ?: return amount
        // Indian grouping: "125000" gives "₹ 1,25,000" and "150" gives "₹ 150". At most three
        // decimals are kept.
        return "\u20B9 " + NumberFormat.getNumberInstance(Locale("en", "IN")).format(value)
    }
}

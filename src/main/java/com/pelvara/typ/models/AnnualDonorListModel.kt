/*
 * Holds a donor name and an amount, both kept as strings and defaulting to "0".
 */
package com.pelvara.typ.models

data class AnnualDonorListModel(
        var name: String = "0",
        var amount: String = "0"

)

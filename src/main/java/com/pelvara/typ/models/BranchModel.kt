/*
 * Branch record with an integer id defaulting to 0 and a name and status that default to empty.
 */
package com.pelvara.typ.models

data class BranchModel(
        var id: Int = 0,
        var name: String = "",
        var status: String = ""
)

/*
 * Committee member record of four strings that all default to empty: designation, name, mobile
 * number and image path.
 */
package com.pelvara.typ.models

data class CommitteeModel(
        var designationType: String = "",
        var name: String = "",
        var mobileNo: String = "",
        var image: String = ""
)

/*
 * Holds one member's details as a mutable data class that Java serialization can handle; every
 * field has a default, with memberId 0, branchId "0" and all other text empty.
 */
package com.pelvara.typ.models

import java.io.Serializable

data class MemberListModel(
    var memberId: Int = 0,
    var branchId: String = "0",
    var userType: String = "",
    var fName: String = "",
    var lName: String = "",
    var native: String = "",
    var mobileNo: String = "",
    var bloodGroup: String = "",
    var businessCategory: String = "",
    var branchName: String = "",
    var dob: String = "",
    var membershipNo: String = "",
    var profilePicPath: String = ""
) : Serializable

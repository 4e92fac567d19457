/*
 * Holds member profile values, each defaulted so a User can be built from any subset of them.
 */
package com.pelvara.typ.api

class User constructor(
    var memberId: Int = 0,
    var branchId: Int = 0,
    var branchName: String = "",
    var fname: String = "",
    var lname: String = "",
    var dob: String = "",
    var mobileNo: String = "",
    var userType: String = "",
    var native: String = "",
    var bloodgroup: String = "",
    var businessCategory: String = "",
    var memberType: String = "",
    var profilePicPath: String = "",
    var isPaid: Boolean = false,
    var adTimerSecond: Long = 0,
    var  flagToLogout:String = ""
) {
    /**
     * Prints only memberId, under the label mainUserId.
     */
    override fun toString(): String {
        return "User(mainUserId=$memberId)"
    }
}

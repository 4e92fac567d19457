/*
 * Holds one job record as a mutable data class that Java serialization can handle; every field has
 * a default, with text fields set to "0" and isActive to true.
 */
package com.pelvara.typ.models

import java.io.Serializable

data class JobsModel(
    var jobId: Int = 0,
    var memberId: String = "0",
    var branchId: String = "0",
    var jobTitle: String = "0",
    var description: String = "0",
    var mobileNo: String = "0",
    var email: String = "0",
    var startDateTime: String = "0",
    var endDateTime: String = "0",
    var isActive: Boolean = true
) : Serializable

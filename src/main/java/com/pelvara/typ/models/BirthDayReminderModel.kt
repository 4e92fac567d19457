/*
 * Reminder record where type defaults to 1, sms defaults to empty and every other string defaults
 * to "0".
 */
package com.pelvara.typ.models

data class BirthDayReminderModel(
        var text: String = "0",
        var mobileNo: String = "0",
        var type: Int = 1,
        var name: String = "0",
        var sms: String = ""
)

package com.pelvara.typ.helpers

import android.util.Patterns

/**
 * Input checks. Every caller stops on `true`, so each check returns true when the value is NOT valid.
 */
object ValidationHelper {

    fun isInvalidMobileNumber(mobileNumber: String): Boolean {
        // The number must be exactly ten digits with no sign or spaces: "9800000001" passes and
        // "+919800000001" fails.
        return !mobileNumber.matches(Regex("[0-9]{10}"))
    }

    fun isInvalidEmail(email: String): Boolean {
        return !Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}

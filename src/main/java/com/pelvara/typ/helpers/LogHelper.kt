package com.pelvara.typ.helpers

/**
 * Both e overloads accept a message and discard it, so they produce no output.
 */
object LogHelper {

    fun e(key: String, message: String?) {
    }

    fun e(message: String?) {
    }
}

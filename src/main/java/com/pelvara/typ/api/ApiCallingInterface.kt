/*
 * Callback receiving a response string and message, or an error message.
 */
package com.pelvara.typ.api

import org.json.JSONException

interface ApiCallingInterface {
    @Throws(JSONException::class)
    fun onSuccess(response: String, message: String)
    fun onFailure(errorMessage: String)
}

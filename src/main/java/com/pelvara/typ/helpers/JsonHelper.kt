/*
 * Reads a typed value from a JSONObject by key and returns a default ("", 0 or 0.0) when the key
 * is absent or the value can't be converted. Callers therefore never see a JSONException.
 */
package com.pelvara.typ.helpers

import org.json.JSONObject

object JsonHelper {

    fun getString(jsonObject: JSONObject, key: String): String {
        var value = ""
        if (jsonObject.has(key)) {
            try {
                value = jsonObject.getString(key)
            } catch (e: Exception) {
                System.out.print(e.message)
            }
        }
        return value
    }

    fun getInt(jsonObject: JSONObject, key: String): Int {
        var value = 0
        if (jsonObject.has(key)) {
            try {
                // org.json coerces here: "12" and 12.7 both give 12, while "abc" throws and leaves
                // 0.
                value = jsonObject.getInt(key)
            } catch (e: Exception) {
                System.out.print(e.message)
            }
        }
        return value
    }

    fun getDouble(jsonObject: JSONObject, key: String): Double {
        var value: Double = 0.0
        if (jsonObject.has(key)) {
            try {
                // Unlike the two methods above, a failed conversion here prints nothing.
                value = jsonObject.getDouble(key)
            } catch (e: Exception) {
            }
        }
        return value
    }

}

package com.pelvara.typ.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends one request through RetrofitClient and hands the answer to the caller: status 1 of the
 * {status, message, data} envelope goes to onSuccess with the whole body text and the message; any
 * other status, an HTTP error or a network failure goes to onFailure. The blocking progress shows
 * while the request runs, unless the caller passes false (later pages show their own footer row).
 */
class ApiCallingHelper {

    fun callGetApi(context: Context?, url: String, callback: ApiCallingInterface) {
        send(context, RetrofitClient.client.get(url), callback, true)
    }

    fun callPostApi(context: Context?, url: String, params: Map<String, Any?>, callback: ApiCallingInterface,
                    showLoader: Boolean = true) {
        // The parameters are copied into a new HashMap, so the caller's map is not the one handed
        // to the request.
        send(context, RetrofitClient.client.post(url, HashMap<String?, Any?>(params)), callback, showLoader)
    }

    fun callPostApi(context: Context?, url: String, body: JsonObject, callback: ApiCallingInterface) {
        send(context, RetrofitClient.client.post(url, body), callback, true)
    }

    fun callMultipartApi(context: Context?, url: String, parts: ArrayList<MultipartBody.Part>, callback: ApiCallingInterface) {
        send(context, RetrofitClient.client.multipart(url, parts), callback, true)
    }

    private fun send(context: Context?, call: Call<Any>, callback: ApiCallingInterface, showLoader: Boolean) {
        // With a null context the request still goes out, only without the loader.
        if (showLoader && context != null) LoadingHelper.getInstance().show(context)
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // Retrofit gives no body for a non-2xx status, so an HTTP error arrives here as
                // null and goes to onFailure.
                val body = response.body()?.toString()
                deliver(showLoader) {
                    if (body == null) {
                        // An HTTP/2 answer has no reason phrase, so an empty message becomes
                        // "Error 500" and the like.
                        callback.onFailure(response.message().ifEmpty { "Error " + response.code() })
                        return@deliver
                    }
                    val envelope = try {
                        JSONObject(body)
                    } catch (e: JSONException) {
                        // The parser's message is preferred; the raw body is passed only when the
                        // exception has none.
                        callback.onFailure(e.message ?: body)
                        return@deliver
                    }
                    val message = envelope.optString("message")
                    // A missing or non-numeric status counts as 0 and fails. A missing message
                    // gives "".
                    if (envelope.optInt("status") == 1) callback.onSuccess(body, message) else callback.onFailure(message)
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                deliver(showLoader) { callback.onFailure(t.message ?: t.toString()) }
            }
        })
    }

    /**
     * Runs the callback on the main thread, as the screens update their views in it; a response
     * that a callback fails to parse is dropped.
     */
    private fun deliver(showLoader: Boolean, action: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            // Only a request that showed the loader dismisses it, so a request sent with
            // showLoader false leaves another request's loader up.
            if (showLoader) LoadingHelper.getInstance().dismiss()
            try {
                action()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}

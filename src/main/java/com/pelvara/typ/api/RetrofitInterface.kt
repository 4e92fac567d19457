/*
 * Declares generic calls whose path is passed at runtime through @Url and resolved against the
 * base URL. Each call returns a Call<Any> holding raw response text.
 */
package com.pelvara.typ.api

import com.google.gson.JsonObject
import java.util.HashMap
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

interface RetrofitInterface {

    /**
     * The map is serialized to a JSON body by the Gson converter.
     */
    @POST
    fun post(@Url url: String?, @Body map: HashMap<String?, Any?>): Call<Any>

    @Headers("Content-Type: application/json")
    @POST
    fun post(@Url url: String?, @Body jsonObject: JsonObject?): Call<Any>

    @GET
    @Headers("Content-Type: application/json")
    fun get(@Url url: String?): Call<Any>

    /**
     * Each map entry becomes its own part, converted by the Gson factory.
     */
    @Multipart
    @POST
    fun multipart(@Url url: String?, @PartMap partMap: HashMap<String?, Any?>, @Part file: MultipartBody.Part?): Call<Any>

    @Multipart
    @POST
    fun multipart(@Url url: String?, @Part list: List<MultipartBody.Part?>?): Call<Any>
}

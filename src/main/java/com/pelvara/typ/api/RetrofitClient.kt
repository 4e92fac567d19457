/*
 * Builds one shared Retrofit on the first read of client and hands out RetrofitInterface proxies
 * from it. The HTTP client waits up to 60 seconds to connect, read and write. Responses come back
 * as raw strings, while request bodies go through a lenient Gson converter.
 */
package com.pelvara.typ.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object   RetrofitClient {
     private var retrofit: Retrofit? = null
    var gson = Gson()
    val client: RetrofitInterface
        get() {

            if (retrofit == null) {
                // The logging interceptor is configured but not attached to the client
                val logging = HttpLoggingInterceptor()
                logging.level = HttpLoggingInterceptor.Level.BODY
                val okHttpClient = OkHttpClient.Builder()
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)

                val gson = GsonBuilder()
                        .setLenient()
                        .create()
                // The base URL comes from the typ.api.baseUrl system property when set, else from
                // the default, and Retrofit requires it to end in a slash.
                retrofit = Retrofit.Builder()
                       .baseUrl(System.getProperty("typ.api.baseUrl", "https://api.example/api/")!!)
                        // Responses reach ApiCallingHelper as the text the server sent; Gson would
                        // turn every number into a Double ("5" into "5.0").
                        .addConverterFactory(object : Converter.Factory() {
                            // This answers every response type, and Retrofit uses the first
                            // factory that answers. The Gson factory below therefore only converts
                            // request bodies, such as the HashMap and JsonObject arguments.
                            override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit) =
                                Converter<ResponseBody, Any> { it.string() }
                        })
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .client(okHttpClient.build())
                        .build()
            }
            return retrofit!!.create(RetrofitInterface::class.java)
        }
}

/*
 * Declares a Retrofit client for the status endpoint, built by create from one shared Gson-backed
 * builder with the given base URL.
 */
package app.lorveza.android.api

import app.lorveza.android.api.data.Status
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface LorvezaApi {
    /**
     * The leading slash resolves the path from the host root, so any path in the base URL is
     * dropped.
     */
    @GET("/v1/status")
    suspend fun getStatus(): Status

    companion object {
        private val gson: Gson = GsonBuilder().create()
        private val retrofit =
            Retrofit.Builder().addConverterFactory(GsonConverterFactory.create(gson))

        fun create(baseUrl: String): LorvezaApi = retrofit.baseUrl(baseUrl).build().create(LorvezaApi::class.java)
    }
}

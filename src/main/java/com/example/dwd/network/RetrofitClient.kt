/*
 * Holds one lazily built Retrofit on AppConfig.baseUrl with a Gson converter. Both API interfaces
 * are created from it on first access and then reused.
 */
package com.example.dwd.network

import com.example.dwd.config.AppConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private val BASE_URL = AppConfig.baseUrl

    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val instance: ApiService by lazy { retrofit.create(ApiService::class.java) }

    // Add cabApi configuration
    val cabApi: CabApi by lazy { retrofit.create(CabApi::class.java) }
}

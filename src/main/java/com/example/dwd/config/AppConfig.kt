package com.example.dwd.config

import com.example.dwd.BuildConfig

/**
 * USE_LIVE_API is true, so baseUrl always returns LIVE_URL and BuildConfig.DEBUG is never
 * consulted.
 */
object AppConfig {

    // GENERAL
    private const val USE_LIVE_API = true

    // BASE URLs (the JVM system property dwd.baseUrl, when set, points the live URL at another server)
    private val LIVE_URL = System.getProperty("dwd.baseUrl") ?: "https://www.ridebooking.example/"
    private const val DEBUG_URL = "https://www.ridebooking.example/"


    val baseUrl: String get() {
        return if (USE_LIVE_API) {
            LIVE_URL
        } else {
            if (BuildConfig.DEBUG) DEBUG_URL else LIVE_URL
        }
    }
}

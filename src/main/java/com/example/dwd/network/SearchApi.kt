/*
 * Runs place search and a recent-search request on new raw threads using blocking OkHttp calls, so
 * the callback arrives on that worker thread rather than the main thread. searchPlaces builds the
 * query URL, parses a top-level JSON array into SearchResult items and answers with a list, which
 * is empty on error.
 */
package com.example.dwd.network

import android.util.Log
import com.example.dwd.config.AppConfig
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

object SearchApi {

    private val client = OkHttpClient()

    fun searchPlaces(
        query: String,
        lat: Double?,
        lng: Double?,
        callback: (List<SearchResult>) -> Unit
    ) {

        Thread {

            try {

                // ✅ URL ENCODE (IMPORTANT)
                val encodedQuery = URLEncoder.encode(query, "UTF-8")

                var url = "${AppConfig.baseUrl}api/search/places?q=$encodedQuery"

                // Location bias is added only when both coordinates are present; a single one is
                // dropped.
                if (lat != null && lng != null) {
                    url += "&lat=$lat&lng=$lng"
                }

                Log.d("API", "URL = $url")

                val request = Request.Builder()
                    .url(url)
                    .build()

                val response = client.newCall(request).execute()

                val data = response.body?.string()

                Log.d("API", "RAW = $data")

                val list = ArrayList<SearchResult>()

                // A null or empty body short-circuits with an empty list, and the HTTP status is
                // not checked.
                if (data.isNullOrEmpty()) {
                    callback(emptyList())
                    return@Thread
                }

                val arr = JSONArray(data)

                for (i in 0 until arr.length()) {

                    val obj = arr.getJSONObject(i)

                    list.add(
                        SearchResult(
                            obj.optString("title"),
                            obj.optString("address"),
                            obj.optDouble("lat"),
                            obj.optDouble("lng")
                        )
                    )
                }

                Log.d("API", "PARSED SIZE = ${list.size}")

                callback(list)

            } catch (e: Exception) {

                Log.e("API_ERROR", e.toString())

                callback(emptyList())
            }

        }.start()
    }

    fun saveRecent(item: SearchResult) {

        Thread {

            try {

                val url = "${AppConfig.baseUrl}api/search/recent"

                val request = Request.Builder()
                    .url(url)
                    .build()

                // The body is never read, and closing the response releases its connection; any
                // failure is silently ignored.
                client.newCall(request).execute().close()

            } catch (_: Exception) {
            }

        }.start()
    }
}

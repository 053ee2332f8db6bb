/*
 * Fetches hire-driver packages asynchronously with OkHttp and reduces the JSON envelope to a
 * success flag plus the data array, both handed to a callback. The callback runs on an OkHttp
 * background thread, so UI work has to be posted to the main thread.
 */
package com.example.dwd.network

import com.example.dwd.config.AppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class HireDriverApi {

    private val BASE_URL = AppConfig.baseUrl + "api/hiredriver/"
    private val client = OkHttpClient()

    // Invokes callback(isSuccess, dataArray); dataArray is null on failure
    fun getDriverPackages(isInCity: Boolean, isRoundTrip: Boolean, callback: (Boolean, JSONArray?) -> Unit) {

        // Booleans are written as true/false; for example, in-city one-way gives
        // packages?isInCity=true&isRoundTrip=false.
        val url = "${BASE_URL}packages?isInCity=$isInCity&isRoundTrip=$isRoundTrip"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("API ERROR: ${e.message}")
                callback(false, null)
            }

            override fun onResponse(call: Call, response: Response) {
                val res = response.body?.string()
                println("DEBUG RAW RESPONSE: $res")

                // A missing or empty body counts as failure even under a successful HTTP status,
                // because the status code itself is never checked.
                if (res.isNullOrEmpty()) {
                    callback(false, null)
                    return
                }

                try {
                    val jsonObj = JSONObject(res)

                    // 1. Verify the operation success flag
                    val success = jsonObj.optBoolean("success", false)

                    // A missing success key defaults to false, so only an explicit true yields
                    // data. A successful reply without a data array gives an empty array, not
                    // null.
                    if (success) {
                        // 2. Fetch the "data" array directly from the root object
                        val dataArray = jsonObj.optJSONArray("data") ?: JSONArray()
                        callback(true, dataArray)
                    } else {
                        callback(false, null)
                    }
                } catch (e: Exception) {
                    // Malformed JSON, such as a root array instead of an object, ends here and is
                    // reported as a failure.
                    println("PARSE ERROR: ${e.message}")
                    callback(false, null)
                }
            }
        })
    }
}

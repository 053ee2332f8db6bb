package com.example.dwd.network

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Reports (success, body, message). A failed call, a non-2xx reply, an unreadable body or a body
 * with success false all report false, with the server's message where it sends one.
 */
class JsonCallback(
    private val callback: (Boolean, JSONObject?, String?) -> Unit
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val res = response.body?.string() ?: ""
        val json = try { JSONObject(res) } catch (e: Exception) { null }
        val message = json?.optString("message")?.takeIf { it.isNotEmpty() }

        when {
            !response.isSuccessful -> callback(false, json, message ?: "Server Error: ${response.code}")
            json == null -> callback(false, null, "Invalid server response")
            !json.optBoolean("success", false) -> callback(false, json, message ?: "Request failed")
            else -> callback(true, json, message)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        callback(false, null, e.message ?: "Network Error")
    }
}

// A GET without a body, a JSON POST with one
fun jsonRequest(url: String, body: JSONObject? = null): Request {
    val builder = Request.Builder().url(url)
    if (body != null) {
        builder.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
    }
    return builder.build()
}

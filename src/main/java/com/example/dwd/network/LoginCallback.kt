/*
 * Passes the login reply's success, skipOtp and userId fields to the lambda; parse or network
 * failures report false, false and an empty id.
 */
package com.example.dwd.network

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class LoginCallback(
    private val callback: (Boolean, Boolean, String) -> Unit
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // The HTTP status is not checked, so an error response with a parseable body still reports
        // its own flags.
        val res = response.body?.string() ?: ""

        try {
            val json = JSONObject(res)
            val success = json.optBoolean("success")
            val skipOtp = json.optBoolean("skipOtp")
            val userId = json.optString("userId")

            callback(success, skipOtp, userId)
        } catch (e: Exception) {
            callback(false, false, "")
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        callback(false, false, "")
    }
}

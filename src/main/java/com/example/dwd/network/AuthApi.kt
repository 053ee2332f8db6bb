/*
 * Wraps the customer sign-in and profile endpoints under AppConfig.baseUrl + "api/Auth/". Each
 * method builds either a JSON POST body or a query URL with jsonRequest, enqueues it on the
 * class's own OkHttpClient and passes the reply to a shared adapter: LoginCallback for login, and
 * JsonCallback for the others. JsonCallback reports false on a network failure, a non-2xx status,
 * an unreadable body or success false. OkHttp runs these callbacks on its background threads, so
 * callers must switch threads before touching views.
 */
package com.example.dwd.network

import com.example.dwd.config.AppConfig
import okhttp3.OkHttpClient
import org.json.JSONObject

class AuthApi {

    /**
     * Endpoint names are appended straight after the trailing slash, so login posts to baseUrl +
     * "api/Auth/login".
     */
    private val BASE_URL = AppConfig.baseUrl + "api/Auth/"
    /**
     * Each AuthApi instance makes its own OkHttpClient, and so its own connection pool.
     */
    private val client = OkHttpClient()

    // Invokes callback(isSuccess, skipOtp, userId)
    fun login(
        phone: String, deviceId: String, deviceName: String, osVersion: String, appVersion: String,
        callback: (Boolean, Boolean, String) -> Unit
    ) {
        val body = JSONObject()
            .put("phone", phone).put("deviceId", deviceId)
            .put("deviceName", deviceName).put("osVersion", osVersion).put("appVersion", appVersion)
        client.newCall(jsonRequest(BASE_URL + "login", body)).enqueue(LoginCallback(callback))
    }

    // Invokes callback(isSuccess, reply body, message)
    fun verifyOtp(
        phone: String, deviceId: String, firebaseToken: String,
        osVersion: String, deviceName: String, appVersion: String,
        callback: (Boolean, JSONObject?, String?) -> Unit
    ) {
        val body = JSONObject()
            .put("phone", phone).put("deviceId", deviceId).put("firebaseToken", firebaseToken)
            .put("osVersion", osVersion).put("deviceName", deviceName).put("appVersion", appVersion)
        client.newCall(jsonRequest(BASE_URL + "verify-otp", body)).enqueue(JsonCallback(callback))
    }

    fun initCustomerProfile(userId: String, phone: String, callback: (Boolean, String?) -> Unit) {
        val body = JSONObject().put("userId", userId).put("phone", phone)
        // Only ok and the server message reach the caller; the reply body is dropped.
        client.newCall(jsonRequest(BASE_URL + "init-profile", body)).enqueue(JsonCallback { ok, _, message ->
            callback(ok, message)
        })
    }

    fun updateCustomerName(customerGuid: String, name: String, callback: (Boolean) -> Unit) {
        val body = JSONObject().put("customerGuid", customerGuid).put("fullName", name)
        client.newCall(jsonRequest(BASE_URL + "update-name", body)).enqueue(JsonCallback { ok, _, _ ->
            callback(ok)
        })
    }

    // Invokes callback(isSuccess, stored full name)
    fun getCustomerProfile(customerGuid: String, callback: (Boolean, String?) -> Unit) {
        // With no body this is a GET. optString returns "" when the key is absent, so a successful
        // reply without fullName gives "", not null. An unreadable reply gives null.
        client.newCall(jsonRequest(BASE_URL + "profile?customerGuid=$customerGuid")).enqueue(JsonCallback { ok, json, _ ->
            callback(ok, json?.optString("fullName"))
        })
    }
}

/*
 * Wraps the customer booking, vehicle and login endpoints under AppConfig.baseUrl +
 * "api/CustomerApi/". Most methods send through jsonRequest and JsonCallback on a private
 * OkHttpClient, then flatten the reply JSON into callback arguments, with fixed defaults for
 * absent keys. cancelBooking instead goes through the shared RetrofitClient and reads the reply
 * itself, with a looser rule for success. The text extension keeps JSON nulls as Kotlin nulls
 * rather than the string "null".
 */
package com.example.dwd.network

import com.example.dwd.config.AppConfig
import com.example.dwd.models.CancelBookingDto
import com.example.dwd.models.TripDetailsResponse
import com.example.dwd.models.VehicleCustomer
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomerApi {

    private val BASE_URL = AppConfig.baseUrl + "api/CustomerApi/"
    private val client = OkHttpClient()

    // Invokes callback(isSuccess, skipOtp, userGuid)
    fun login(phone: String, deviceId: String, callback: (Boolean, Boolean, String) -> Unit) {
        val body = JSONObject().put("phone", phone).put("deviceId", deviceId)
        client.newCall(jsonRequest(BASE_URL + "login", body)).enqueue(LoginCallback(callback))
    }

    // Invokes callback(isSuccess, hasActive, bookingId, driverName, driverPhone, pickupLat, pickupLng, dropLat, dropLng, carDetails)
    fun checkActiveBooking(
        customerGuid: String,
        callback: (Boolean, Boolean, Int, String?, String?, Double, Double, Double, Double, String?) -> Unit
    ) {
        // Fields are read only when the call succeeded and hasActiveBooking is true. Otherwise ok
        // passes through with hasActive false and zeroed fields, so a failed lookup and "no
        // booking" differ only in the first argument. Absent coordinates become 0.0.
        client.newCall(jsonRequest(BASE_URL + "active-booking?customerGuid=$customerGuid")).enqueue(JsonCallback { ok, json, _ ->
            if (ok && json != null && json.optBoolean("hasActiveBooking")) {
                callback(
                    true, true, json.optInt("bookingId"),
                    json.text("driverName"), json.text("driverPhone"),
                    json.optDouble("pickupLat", 0.0), json.optDouble("pickupLng", 0.0),
                    json.optDouble("dropLat", 0.0), json.optDouble("dropLng", 0.0),
                    json.text("carDetails")
                )
            } else {
                callback(ok, false, 0, null, null, 0.0, 0.0, 0.0, 0.0, null)
            }
        })
    }

    fun getBookingDetails(bookingId: Int, callback: (Boolean, TripDetailsResponse?) -> Unit) {
        client.newCall(jsonRequest(BASE_URL + "booking-details?bookingId=$bookingId")).enqueue(JsonCallback { ok, json, _ ->
            // Gson leaves keys the reply lacks as null, whatever the Kotlin types say
            val details = if (ok && json != null) Gson().fromJson(json.toString(), TripDetailsResponse::class.java) else null
            // Success follows whether details were produced, not only the call result.
            callback(details != null, details)
        })
    }

    fun cancelBooking(bookingId: Int, reason: String, callback: (Boolean, String?) -> Unit) {
        RetrofitClient.instance.customerCancelBooking(CancelBookingDto(bookingId, reason))
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // On an error status the error body is read instead, so a server message can
                    // still be shown. A missing body becomes "", which fails to parse and leaves
                    // json null.
                    val res = (if (response.isSuccessful) response.body() else response.errorBody())?.string() ?: ""
                    val json = try { JSONObject(res) } catch (e: Exception) { null }
                    // Unlike JsonCallback, a missing "success" key counts as true, and so does an
                    // unreadable body. Only an explicit false or a non-2xx status fails: an empty
                    // 200 reply gives success true.
                    val success = response.isSuccessful && json?.optBoolean("success", true) != false
                    // The server's message wins. With no message, a success reports null and a
                    // failure reports, for example, "Server Error: 500".
                    callback(success, json?.text("message") ?: if (success) null else "Server Error: ${response.code()}")
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // Retrofit's onFailure also covers exceptions thrown while building the
                    // request, not only I/O errors.
                    callback(false, t.message ?: "Network Error")
                }
            })
    }

    // Invokes callback(isSuccess, message, bookingId)
    fun createCabBooking(
        customerGuid: String, servicePackageId: Int,
        pickupLat: Double, pickupLng: Double, pickupAddress: String,
        dropLat: Double, dropLng: Double, dropAddress: String,
        pickupDateTime: String? = null,
        callback: (Boolean, String?, Int) -> Unit
    ) {
        // org.json's put with a null value removes the key, so a null pickupDateTime is left out
        // of the body entirely. createBooking instead sends JSONObject.NULL explicitly.
        val body = JSONObject()
            .put("customerGuid", customerGuid)
            .put("servicePackageId", servicePackageId)
            .put("pickupLat", pickupLat).put("pickupLng", pickupLng).put("pickupAddress", pickupAddress)
            .put("dropLat", dropLat).put("dropLng", dropLng).put("dropAddress", dropAddress)
            .put("pickupDateTime", pickupDateTime)
        // bookingId falls back to 0 when the reply is unreadable or lacks the key.
        client.newCall(jsonRequest(BASE_URL + "create-cab-booking", body)).enqueue(JsonCallback { ok, json, message ->
            callback(ok, message, json?.optInt("bookingId") ?: 0)
        })
    }

    // Invokes callback(isSuccess, message, bookingId)
    fun createBooking(
        customerGuid: String, phone: String, servicePackageId: Int, customerVehicleId: Int?,
        pickupLat: Double, pickupLng: Double, pickupAddress: String,
        dropLat: Double, dropLng: Double, dropAddress: String,
        pickupDateTime: String,
        callback: (Boolean, String?, Int?) -> Unit
    ) {
        val body = JSONObject()
            .put("customerGuid", customerGuid)
            .put("phone", phone)
            .put("servicePackageId", servicePackageId)
            .put("customerVehicleId", customerVehicleId ?: JSONObject.NULL)
            .put("pickupLat", pickupLat).put("pickupLng", pickupLng).put("pickupAddress", pickupAddress)
            .put("dropLat", dropLat).put("dropLng", dropLng).put("dropAddress", dropAddress)
            .put("pickupDateTime", pickupDateTime)
        // On failure bookingId is null. On success without the key, optInt gives 0.
        client.newCall(jsonRequest(BASE_URL + "create-booking", body)).enqueue(JsonCallback { ok, json, message ->
            callback(ok, message, if (ok) json?.optInt("bookingId") else null)
        })
    }

    fun getMyVehicles(customerGuid: String, callback: (Boolean, List<VehicleCustomer>?) -> Unit) {
        // As ReplyCallbacksTest shows, a 200 reply with success false reports true with an empty
        // list, while a non-2xx reply or a malformed item reports false with null.
        client.newCall(jsonRequest(BASE_URL + "my-vehicles?customerGuid=$customerGuid")).enqueue(GetMyVehiclesCallback(callback))
    }

    fun deleteVehicle(vehicleId: Int, callback: (Boolean, String?) -> Unit) {
        val body = JSONObject().put("vehicleId", vehicleId)
        client.newCall(jsonRequest(BASE_URL + "delete-vehicle", body)).enqueue(JsonCallback { ok, _, message ->
            callback(ok, message)
        })
    }

    // A missing or JSON-null key reads as null, not as the text "null"
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)
}

/*
 * Turns a vehicle-list JSON reply into VehicleCustomer objects and reports it through the lambda
 * as a flag plus an optional list. HTTP errors, network failures and unparseable JSON give false
 * with null; a reply flagged unsuccessful or without a data array gives true with an empty list.
 */
package com.example.dwd.network

import com.example.dwd.models.VehicleCustomer

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class GetMyVehiclesCallback(
    private val callback: (Boolean, List<VehicleCustomer>?) -> Unit
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        // A missing body becomes an empty string, which JSONObject rejects, so the call ends in
        // the catch branch.
        val res = response.body?.string() ?: ""
        if (!response.isSuccessful) {
            callback(false, null)
            return
        }

        try {
            val json = JSONObject(res)
            val success = json.optBoolean("success", false)
            val data = json.optJSONArray("data")

            if (!success || data == null) {
                callback(true, emptyList())
                return
            }

            val list = mutableListOf<VehicleCustomer>()
            for (i in 0 until data.length()) {
                // getJSONObject throws on a non-object element, so one bad entry discards the
                // whole list; missing fields fall back to 0 or empty strings.
                val obj = data.getJSONObject(i)
                list.add(
                    VehicleCustomer(
                        id = obj.optInt("id"),
                        customerGuid = obj.optString("customerGuid"),
                        brand = obj.optString("brand"),
                        modelName = obj.optString("modelName"),
                        registrationNumber = obj.optString("registrationNumber"),
                        fuelType = obj.optString("fuelType"),
                        transmission = obj.optString("transmission"),
                        bodyType = obj.optString("bodyType")
                    )
                )
            }

            callback(true, list)
        } catch (e: Exception) {
            callback(false, null)
        } finally {
            response.close()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        callback(false, null)
    }
}

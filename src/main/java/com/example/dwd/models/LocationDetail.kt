/*
 * Holds a place parsed from JSON by Gson, with latitude and longitude.
 */
package com.example.dwd.models

import com.google.gson.annotations.SerializedName

/**
 * The address comes from the JSON key displayAddress and may be null.
 */
data class LocationDetail(
    @SerializedName("displayAddress") val address: String?,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double
)

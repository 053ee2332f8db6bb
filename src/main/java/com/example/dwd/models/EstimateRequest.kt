/*
 * Holds a distance in kilometres and a whole-minute duration under matching JSON keys.
 */
package com.example.dwd.models

import com.google.gson.annotations.SerializedName

data class EstimateRequest(
    @SerializedName("distanceKm")
    val distanceKm: Double,

    @SerializedName("durationMins")
    val durationMins: Int
)

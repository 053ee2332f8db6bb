/*
 * Holds a booking's bill, mapped by Gson through the SerializedName keys, with each charge and
 * finalAmount kept as its own Double.
 */
package com.example.dwd.models

import com.google.gson.annotations.SerializedName

/**
 * generatedAt stays a nullable raw string and is not parsed as a date.
 */
data class BookingBill(
    @SerializedName("id")
    val id: Int,

    @SerializedName("baseAmount")
    val baseAmount: Double,

    @SerializedName("extraKmAmount")
    val extraKmAmount: Double,

    @SerializedName("nightCharge")
    val nightCharge: Double,

    @SerializedName("tollCharge")
    val tollCharge: Double,

    @SerializedName("parkingCharge")
    val parkingCharge: Double,

    @SerializedName("finalAmount")
    val finalAmount: Double,

    @SerializedName("generatedAt")
    val generatedAt: String?
)

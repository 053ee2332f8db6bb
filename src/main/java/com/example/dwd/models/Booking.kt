/*
 * Describes one booking as a Gson-mapped data class: each property maps to the JSON key in its
 * SerializedName annotation, and nested objects map to LocationDetail, BookingBill and
 * ServicePackageDetails.
 */
package com.example.dwd.models

import com.google.gson.annotations.SerializedName

/**
 * servicePackage and servicePackageDetails share one type under separate keys; Kotlin callers may
 * omit both, which leaves them null.
 */
data class Booking(
    @SerializedName("bookingId")
    val bookingId: Int,

    @SerializedName("status")
    val status: Int,

    @SerializedName("title")
    val title: String?,

    @SerializedName("pickupDateTime")
    val pickupDateTime: String?,

    @SerializedName("pickupLocation")
    val pickupLocation: LocationDetail?,

    @SerializedName("dropLocation")
    val dropLocation: LocationDetail?,

    @SerializedName("bookingBill")
    val bookingBill: BookingBill?,

    @SerializedName("isCab")
    val isCab: Boolean,

    @SerializedName("startOdometerKm")
    val startOdometerKm: Int?,

    @SerializedName("endOdometerKm")
    val endOdometerKm: Int?,
    @SerializedName("driverName")
    val driverName: String?,
    @SerializedName("servicePackage")
    val servicePackage: ServicePackageDetails? = null,
    @SerializedName("servicePackageDetails")
    val servicePackageDetails: ServicePackageDetails? = null
)

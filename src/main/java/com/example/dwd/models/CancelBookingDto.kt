/*
 * Pairs a booking id with remark text; both are required and non-null.
 */
package com.example.dwd.models

data class CancelBookingDto(
    val bookingId: Int,
    val remarks: String
)

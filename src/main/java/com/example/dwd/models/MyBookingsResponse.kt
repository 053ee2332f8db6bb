/*
 * Groups a user's bookings, parsed from JSON, into one current ride, a list of upcoming rides and
 * a list of past rides.
 */
package com.example.dwd.models

import com.google.gson.annotations.SerializedName

/**
 * Only currentBooking is nullable; both lists are declared non-null.
 */
data class MyBookingsResponse(
    // Current Ride
    @SerializedName("currentBooking") val currentBooking: Booking?,

    // Upcoming Rides
    @SerializedName("scheduledBookings") val scheduledBookings: List<Booking>,

    // History
    @SerializedName("historyBookings") val historyBookings: List<Booking>
)

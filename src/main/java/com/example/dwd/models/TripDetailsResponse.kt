package com.example.dwd.models

/**
 * Pickup and drop points arrive as four separate doubles; status is plain text.
 */
data class TripDetailsResponse(
    val success: Boolean,
    val driverName: String,
    val phone: String,
    val vehicleInfo: String,
    val pLat: Double,       // Pickup Latitude
    val pLng: Double,       // Pickup Longitude
    val dLat: Double,       // Drop Latitude
    val status: String,     // Trip Status
    val dLng: Double        // Drop Longitude
)

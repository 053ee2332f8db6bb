package com.example.dwd.models

import com.google.gson.annotations.SerializedName

// Model for single estimate item
data class EstimateResponse(
    @SerializedName("servicePackageId") val servicePackageId: Int,
    @SerializedName("title") val title: String,
    @SerializedName("vehicleType") val vehicleType: String,
    @SerializedName("finalFare") val finalFare: Double    // Final price from API
)

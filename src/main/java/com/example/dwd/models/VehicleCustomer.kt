/*
 * Describes a customer's vehicle. It has no SerializedName annotations, so Gson expects JSON keys
 * matching the property names.
 */
package com.example.dwd.models

data class VehicleCustomer(
    val id: Int,
    val customerGuid: String,
    val brand: String,
    val modelName: String,
    val registrationNumber: String,
    val fuelType: String,
    val transmission: String,
    val bodyType: String
)

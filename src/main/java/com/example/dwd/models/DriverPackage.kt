/*
 * Immutable package record whose finalPackageId is a String, while id is an Int.
 */
package com.example.dwd.models

data class DriverPackage(
    val id: Int,
    val name: String,
    val price: Int,
    val hours: Int,
    val km: Int,
    val isNightCharge: Boolean,
    val finalPackageId: String
)

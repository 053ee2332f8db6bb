/*
 * Holds a service package title read from JSON; it may be null.
 */
package com.example.dwd.models

import com.google.gson.annotations.SerializedName

data class ServicePackageDetails(
    @SerializedName("title") val title: String?
)

// Stand-in for the fused location provider (which needs Google Play services, not available here):
// hands out clients that read the device's GPS provider through LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

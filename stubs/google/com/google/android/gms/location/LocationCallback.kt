// Stand-in for the fused location provider (which needs Google Play services, not available here):
// receives the fixes a FusedLocationProviderClient delivers.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}
